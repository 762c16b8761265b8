/*
 * Empty interface that declares no methods for implementers.
 */
package com.syvalor.http.service;

public interface HttpSessionIntf
{
}
