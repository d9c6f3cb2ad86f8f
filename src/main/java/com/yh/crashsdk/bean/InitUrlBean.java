package com.yh.crashsdk.bean;

/**
 * 初始化接口返回结果: code and message, as every report's answer.
 */
public class InitUrlBean extends ResultBean {
}
