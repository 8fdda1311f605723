package com.melnovio.network.api.host;

/**
 * Passed to onTestFinished to say why a host test ran.
 */
enum TestReason {
    Startup,//启动测试
    BackApp,//退到后台测试
    Connect // 准备连接测试
}
