/*
 * Supplies a fixed pipe-delimited header line for proxy rating tables through a singleton function
 * object.
 */
package com.miderex.sdk.connection

private object TableHeaderMessage:()->String{
    override fun invoke(): String {
        return "| groupId |  地区   | udp丢包率(38个来回)  |  google_204失败率(19个请求) | udp错误率(防火墙) | ping值 | status.json | 评分 |"
    }
}
