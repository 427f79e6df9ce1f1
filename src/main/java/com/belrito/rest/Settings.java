/*
 * Mutable holder of connection options that a caller fills in and passes to a Manager subclass
 * such as UmsManager. Every field has a getter, and all but the IPv6 flag have a setter.
 */
package com.belrito.rest;

public class Settings {

    /**
     * Values for m_serviceDiscoveryType. The field's default of 0 equals RESOLVE_BY_NAME when no
     * setter is called.
     */
    public static final int RESOLVE_BY_NAME = 0;
    public static final int RESOLVE_BY_SRV = 1;
    public static final int RESOLVE_BY_NAPTR = 2;

    /**
     * Values for m_responseType. Its default of 0 equals RESPONSE_TYPE_BY_CONTENT_TYPE. The
     * numbering skips 3 and goes from 2 to 4.
     */
    public static final int RESPONSE_TYPE_BY_CONTENT_TYPE = 0;
    public static final int RESPONSE_TYPE_XML = 1;
    public static final int RESPONSE_TYPE_JSON = 2;
    public static final int RESPONSE_TYPE_STRING = 4;

    private String m_domain;
    private String m_services;
    private int    m_serviceDiscoveryType;
    private boolean m_sslEnabled;
    private String m_sslVerificationName;
    private String m_userName;
    private String m_password;
    private String m_userAgent;
    /**
     * Defaults to 30000 unless setRequestTimeout changes it. The setter applies no range check, so
     * zero or negative values are stored as given.
     */
    private int m_requestTimeout = 30000;
    private boolean m_ignoreSslErrors = false;
    /**
     * The class has no setter for this field, so getIPv6Only returns false for every instance.
     */
    private boolean m_ipv6Only = false;
    private int m_responseType;

    public Settings() {

    }

    public String getDomain() { return m_domain; }
    public String getServices() { return m_services; }
    public int    getServiceDiscoveryType() { return m_serviceDiscoveryType; }
    public boolean getSslEnabled() { return m_sslEnabled; }
    public String getSslVerificationName() { return m_sslVerificationName; }
    public String getUserName() { return m_userName; }
    public String getPassword() { return m_password; }
    public String getUserAgent() { return m_userAgent; }
    public int getRequestTimeout() { return m_requestTimeout; }
    public boolean getIgnoreSslErrors() { return m_ignoreSslErrors; }
    public boolean getIPv6Only() { return m_ipv6Only; }
    public int getResponseType() { return m_responseType; }

    public void setDomain(String val) { m_domain = val; }
    public void setServices(String val) { m_services = val; }
    public void setServiceDiscoveryType(int val) { m_serviceDiscoveryType = val; }
    public void setSslEnabled(boolean val) { m_sslEnabled = val; }
    public void setSslVerificationName(String val) { m_sslVerificationName = val; }
    public void setUserName(String val) { m_userName = val; }
    public void setPassword(String val) { m_password = val; }
    public void setUserAgent(String val) { m_userAgent = val; }
    public void setRequestTimeout(int val) { m_requestTimeout = val; }
    public void setIgnoreSslErrors(boolean val) { m_ignoreSslErrors = val; }
    public void setResponseType(int val) { m_responseType = val; }


}
