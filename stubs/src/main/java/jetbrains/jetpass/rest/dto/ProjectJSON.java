// Stand-in for the Hub client library (not the real one): JSON of a Hub project.
package jetbrains.jetpass.rest.dto;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import jetbrains.jetpass.api.IdItem;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProjectJSON implements IdItem {
  private String myId;
  private String myName;
  private String myKey;

  public String getId() {
    return myId;
  }

  public void setId(String id) {
    myId = id;
  }

  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  public String getKey() {
    return myKey;
  }

  public void setKey(String key) {
    myKey = key;
  }

  @Override
  public List<String> getAliasIds() {
    return null;
  }
}
