/*
 * Carries whether a dot indicator should show, plus a from_web flag read through isFromWeb.
 */
package com.valvavia.fmspeed.EventBusData;

public class ShowDot {
        boolean show;
        boolean from_web;
        /**
         * Argument order matters: the show flag comes first and the web flag second.
         */
        public ShowDot(boolean b, boolean bFromeWeb){
            from_web = bFromeWeb;
            show = b;
        }

        public boolean isShow(){
            return show;
        }

        public boolean isFromWeb(){
            return from_web;
        }
    }
