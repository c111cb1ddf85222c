/*
 * Converts a text file from one encoding to another in memory. Utils.getBlobDataType classifies
 * the input bytes, and that result picks the source charset and the leading mark to strip. The
 * stripped bytes are decoded and re-encoded with the target charset, and the result is written to
 * the output path. removeBOM does the stripping.
 */
package com.torrazo.sdk.restClientConnector;

import com.torrazo.xpi.server.common.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;

public class EncodingTest {
    
    /**
     * For the types "8", "A" and "U" the detected charset replaces from; any other type keeps the
     * caller's from and strips nothing, because remove_BOM stays empty.
     */
    public void encodingConversion(String from, String to, String inputFilePath,String outputFilePath )throws IOException
    {      
        byte[] UTF8_BOM = new byte[] {-17, -69, -65};
        byte[] UTF16BE_BOM = new byte[] {-2, -1};
        byte[] remove_BOM={};
        ByteArrayOutputStream outputStream = null;
        
        String type=Utils.getBlobDataType(FileUtils.readFileToByteArray(new File(inputFilePath)));
        switch(type)
        {
            case "8":    from="UTF-8";
                         remove_BOM=UTF8_BOM; 
                         System.out.println("UTF-8");                     
                                     
                         break;
            case "A":    from="ISO_8859_1";
                         System.out.println("ANSI");
                         break;
            case "U":    from="UTF-16";
                         remove_BOM=UTF16BE_BOM;
                         System.out.println("Unicode(UTF-16)");
                         break;
            default:    
                        System.out.println("BINARY");                      
        }
        
        outputStream = new ByteArrayOutputStream();
        
        // Java's UTF-8 encoder writes no byte-order mark, so the UTF8_BOM bytes go into the buffer
        // first and to is then turned into a real charset name for OutputStreamWriter.
        if(to.equals("utf8_WithBOM"))
        {
            to="UTF-8";
            outputStream.write(UTF8_BOM); 
        }
            // The file is read again and a matching leading mark is dropped so it is not decoded
            // as a character; an unmarked stream read as "UTF-16" is decoded as big-endian.
            InputStream inputStream = new
            ByteArrayInputStream(removeBOM(FileUtils.readFileToByteArray(new File(inputFilePath)),remove_BOM));
            
            Writer writer = null;
            try {
                    // Only the first length chars of each read are written, so a short last read
                    // adds no stale buffer contents.
                    char[] buffer = new char[16384];
                    writer = new OutputStreamWriter(outputStream, to);
            
                    Reader reader = new InputStreamReader(inputStream, from);
                    int length;
                    while ((length = reader.read(buffer)) > -1) {
                          writer.write(buffer, 0, length);
                        }

                }

            finally {
                // Closing flushes chars still held by the encoder into outputStream; toByteArray
                // below sees the complete output only after this.
                if (writer != null) {
                writer.close();
            }
        }
        byte opFile[] = outputStream.toByteArray();
        FileUtils.writeByteArrayToFile(new File(outputFilePath), opFile);
    }
	
/**
 * Returns array without its first BOM.length bytes when they match BOM byte for byte, otherwise
 * array itself. Example: a 6-byte array starting with the three UTF8_BOM bytes gives
 * ArrayUtils.subarray(array, 3, 6), the last 3 bytes. An empty BOM matches at once and yields a
 * copy of the whole array.
 */
public byte[] removeBOM(byte[] array,byte[] BOM) {
    boolean isRemove=true;
        for(int i=0; i < BOM.length && isRemove ; i++){
            if(array[i] != BOM[i])
                {
                isRemove=false;
                }    
            }
        if(isRemove)
        {
            return ArrayUtils.subarray(array, BOM.length, array.length);
        }
        return array;
    }
    
    public static void main(String arg[]) throws Exception
    {
        EncodingTest ct = new EncodingTest();
        String from_Utf16 = "UTF-16";
        String from_Utf8="UTF-8";
        String to_Utf8="UTF-8"; 
        String to_Utf16="UTF-16"; 
        String to_Ansi="ISO_8859_1";
        String to_utf8_WithBOM="utf8_WithBOM";     
        
        String inputFilePath_Utf8ToUtf16="c:\\Users\\exampleuser\\Desktop\\Observation\\A RTF and Unicode Sample utf8 crlf.txt";
        String inputFilePath_Utf16ToUtf8="c:\\Users\\exampleuser\\Desktop\\Observation\\A RTF and Unicode Sample utf16 crlf.txt";
        String inputFilePath_Utf8ToAnsi="c:\\Users\\exampleuser\\Desktop\\Observation\\UTF8.txt";
        String inputFilePath_Utf16ToAnsi="c:\\Users\\exampleuser\\Desktop\\Observation\\UNICODEData.txt";
        String inputFilePath_Ansi="c:\\Users\\exampleuser\\Desktop\\Observation\\AnsiData.txt";
        
        String outputFilePath_Utf8ToUtf16="c:\\Users\\exampleuser\\Desktop\\Observation\\Output\\UTF-8ToUTF-16.txt";
        String outputFilePath_Utf16ToUtf8="c:\\Users\\exampleuser\\Desktop\\Observation\\Output\\UTF-16ToUTF-8.txt";
        String outputFilePath_Utf8ToAnsi="c:\\Users\\exampleuser\\Desktop\\Observation\\Output\\UTF-8ToANSI.txt";
        String outputFilePath_Utf16ToAnsi="c:\\Users\\exampleuser\\Desktop\\Observation\\Output\\UTF-16ToANSI.txt";
        
        String outputFilePath_AnsiToUtf8="c:\\Users\\exampleuser\\Desktop\\Observation\\Output\\AnsiToUtf8.txt";
        String outputFilePath_AnsiToUtf16="c:\\Users\\exampleuser\\Desktop\\Observation\\Output\\AnsiToUtf16.txt";
        String outputFilePath_AnsiToutf8_WithBOM="c:\\Users\\exampleuser\\Desktop\\Observation\\Output\\AnsiToutf8_WithBOM.txt";
        String outputFilePath_Utf16Toutf8_WithBOM="c:\\Users\\exampleuser\\Desktop\\Observation\\Output\\Utf16Toutf8_WithBOM.txt";
        
    }
}
