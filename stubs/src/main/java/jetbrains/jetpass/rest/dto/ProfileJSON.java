// Stand-in for the Hub client library (not the real one): JSON of a Hub profile.
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProfileJSON {
  private EmailJSON myEmail;

  public EmailJSON getEmail() {
    return myEmail;
  }

  public void setEmail(EmailJSON email) {
    myEmail = email;
  }
}
