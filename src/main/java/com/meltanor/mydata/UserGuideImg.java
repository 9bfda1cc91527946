package com.meltanor.mydata;

/** 引导页图片 */
public class UserGuideImg {
}
