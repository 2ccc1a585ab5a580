/*
 * Holds the five form fields that request() posts.
 */
package cn.net.dratelix.pdu.api;

public class ApiParamBean {
  public String ver;
  public String clientcode;
  public String updated;
  public String p;
  public String s;
}
