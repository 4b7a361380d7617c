/*
 * A plain stand-in of ShareSDK's Platform: the platform a share went to.
 */
package cn.sharesdk.framework;

public class Platform {
}
