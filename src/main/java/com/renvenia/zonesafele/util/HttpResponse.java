/*
 * Holds a status code and body text. The code starts at 500, so a response never given a code
 * reads as failed, and only exactly 200 counts as success, not 201 or 204.
 */
package com.renvenia.zonesafele.util;

public class HttpResponse {
    private int mStatusCode = 500;
    private String mContent = "";

    public void setStatusCode(int statusCode) {
        mStatusCode = statusCode;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public boolean getSuccess() {
        return mStatusCode == 200;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getContent() {
        return mContent;
    }
}
