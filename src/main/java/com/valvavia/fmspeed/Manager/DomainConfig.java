/*
 * Picks the base server addresses for the speed and user-center services. Debug mode uses fixed
 * test hosts. Otherwise the "fmspeed.server" system property is used if set, else the built-in
 * production host.
 */
package com.valvavia.fmspeed.Manager;

public class DomainConfig {

    /**
     * Also read by ConfigManager.isReportSpeedInfo, which turns speed reporting on whenever this
     * is true.
     */
    public static boolean isDebug = false;

    private static String user_center_test = "http://10.0.41.140:9077";
    private static String user_center = "https://client-box.speedapp.example";

    private static String speed_test = "http://10.0.41.140:9094";

    private static String speed_ = "https://speedup.speedapp.example";

    public static String getSpeedDomain(){
        if(DomainConfig.isDebug)
        {
            return DomainConfig.speed_test;
        }
        // The same property overrides both domains, so setting it sends speed and user-center
        // calls to one host.
        return System.getProperty("fmspeed.server", DomainConfig.speed_) ;
    }

    public static String getUserCenterDomain(){
        if(DomainConfig.isDebug)
        {
            return DomainConfig.user_center_test;
        }
        return System.getProperty("fmspeed.server", DomainConfig.user_center) ;
    }
}
