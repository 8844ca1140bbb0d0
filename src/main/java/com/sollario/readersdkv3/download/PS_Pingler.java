package com.sollario.readersdkv3.download;

import com.sollario.httputils.PS_HttpRetriever;

/**
 * Checks that a server answers: GET of the url given to execute(url); the listener hears
 * finished(body) when it answers and cancelled() when it does not.
 */
public class PS_Pingler extends PS_HttpRetriever {
}
