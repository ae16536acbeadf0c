// Stand-in of the printer SDK: a request to the device's web API.
package jp.co.velralio.ssdk.wrapper.common;

public class Request {
}
