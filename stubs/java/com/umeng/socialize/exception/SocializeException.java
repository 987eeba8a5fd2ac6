package com.umeng.socialize.exception;

/**
 * Stand-in for the Umeng social SDK's error type (com.umeng.socialize.exception.SocializeException).
 */
public class SocializeException extends RuntimeException {
}
