/*
 * Lists the step operations; Undefined marks an operation name that was not recognised.
 */
package com.torrazo.sdk.odataConnector.step;

public enum Operation {
    Undefined, Get, Put, Patch, Post, Delete
}
