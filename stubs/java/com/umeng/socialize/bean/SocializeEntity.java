package com.umeng.socialize.bean;

/**
 * Stand-in for the Umeng social SDK's share record (com.umeng.socialize.bean.SocializeEntity).
 * The stand-in keeps no share records, so listeners are given none.
 */
public class SocializeEntity {
}
