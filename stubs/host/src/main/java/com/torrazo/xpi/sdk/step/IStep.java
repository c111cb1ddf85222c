/* Stand-in for the integration server (host) step SDK: the host supplies this class at run time. */
package com.torrazo.xpi.sdk.step;

import com.torrazo.xpi.sdk.SDKException;

public interface IStep {

	void invoke(StepGeneralParams params) throws SDKException;
}
