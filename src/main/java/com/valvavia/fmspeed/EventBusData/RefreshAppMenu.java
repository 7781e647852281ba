/*
 * Field-less signal object; receiving one is the whole message.
 */
package com.valvavia.fmspeed.EventBusData;

// 刷新客户端首页菜单的消息
public class RefreshAppMenu {

        public RefreshAppMenu()
        {

        }
    }
