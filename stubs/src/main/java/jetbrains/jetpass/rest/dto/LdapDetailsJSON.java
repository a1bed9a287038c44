// Stand-in for the Hub client library (not the real one): JSON of a user's LDAP details.
package jetbrains.jetpass.rest.dto;

public class LdapDetailsJSON extends DetailsJSON {
  private String myUserid;

  public String getUserid() {
    return myUserid;
  }

  public void setUserid(String userid) {
    myUserid = userid;
  }
}
