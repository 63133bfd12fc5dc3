/*
 * Lists the gateway environments a client can point at, each tied to the base URL that requests
 * are built against.
 */
package com.soltelio.payment.data.api

/**
 * Every baseUrl ends with a slash, so relative paths appended to it resolve under the host root;
 * regional variants have separate hosts.
 */
enum class Environment(val baseUrl: String) {
    // 线上
    ONLINE("https://acquirer-payment.gateway.example/"),
    //  开发环境
    DEV("https://dev-acquirer-payment.gateway.example/"),
    // 预发
    UAT("https://gray-acquirer-payment.gateway.example/"),
    // 测试
    TEST("https://test-acquirer-payment.gateway.example/"),
    // 仿真
    SANDBOX("https://sandbox-acquirer-payment.gateway.example/"),
    // 新加坡线上环境
    ONLINE_SG("https://acquirer-payment-checkout-sg.gateway.example/"),
    // 新加坡测试环境
    TEST_SG("https://test-acquirer-payment-checkout-sg.gateway.example/"),
    // 美国线上环境
    ONLINE_US("https://acquirer-payment-checkout-us.gateway.example/"),
    // 美国测试环境
    TEST_US("https://test-acquirer-payment-checkout-us.gateway.example/");
}
