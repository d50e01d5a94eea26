package tridium.foundation.net;

/**
 * Supplies basic authentication data for a proxy host and realm.
 */
public interface BasicDataSource
{


//////////////////////////////////////////////////////////////////////////
// Abstract
//////////////////////////////////////////////////////////////////////////

/**
 * Return the basic data for the given proxy and realm.
 *
 * @param proxyHost the proxy host
 * @param proxyPortNo the proxy port
 * @param realm the realm
 *
 * @return the basic data
 */
public String getBasicData(
    String proxyHost,
    int    proxyPortNo,
    String realm);

/**
 * Report that the given data succeeded for the proxy and realm.
 *
 * @param proxyHost the proxy host
 * @param proxyPortNo the proxy port
 * @param realm the realm
 * @param data the basic data
 */
public void setSuccess(
    String proxyHost,
    int    proxyPortNo,
    String realm,
    String data);


}
