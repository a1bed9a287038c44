// Stand-in for the Hub client library (not the real one): JSON of a Hub email.
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EmailJSON {
  private String myEmail;
  private Boolean myVerified;

  public String getEmail() {
    return myEmail;
  }

  public void setEmail(String email) {
    myEmail = email;
  }

  public Boolean getVerified() {
    return myVerified;
  }

  public void setVerified(Boolean verified) {
    myVerified = verified;
  }
}
