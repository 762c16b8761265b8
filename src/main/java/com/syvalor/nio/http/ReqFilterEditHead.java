/*
 * Filter result that asks for the request head to be edited: an optional new URI, plus header
 * names and values held as parallel arrays paired by index.
 */
package com.syvalor.nio.http;

public class ReqFilterEditHead extends ReqFilterResult {

    private String newUri;

    private String[] headName;
    private String[] headValue;

    public void setHeadNameValue(String[] headName, String[] headValue){
        // Both arrays must be non-null, the same length and non-empty; otherwise it throws and
        // keeps the previous arrays.
        if (headName != null && headValue != null &&
            headName.length == headValue.length && headName.length > 0
        ){
        } else {
            throw new RuntimeException("headName,headValue must has data and same count!");
        }
        this.headName = headName;
        this.headValue = headValue;
    }

    public String getNewUri() {
        return newUri;
    }

    public void setNewUri(String newUri) {
        this.newUri = newUri;
    }

    public String[] getHeadName() {
        return headName;
    }

    public String[] getHeadValue() {
        return headValue;
    }
}
