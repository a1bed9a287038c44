// Stand-in for the Hub client library (not the real one): JSON of a Hub user group.
package jetbrains.jetpass.rest.dto;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import jetbrains.jetpass.api.IdItem;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserGroupJSON implements IdItem {
  private String myId;
  private String myName;
  private String myDescription;
  private List<String> myAliasIds;
  private List<UserJSON> myUsers;
  private List<UserGroupJSON> mySubgroups;
  private UserGroupJSON myParent;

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

  public String getDescription() {
    return myDescription;
  }

  public void setDescription(String description) {
    myDescription = description;
  }

  public List<String> getAliasIds() {
    return myAliasIds;
  }

  public void setAliasIds(List<String> aliasIds) {
    myAliasIds = aliasIds;
  }

  public List<UserJSON> getUsers() {
    return myUsers;
  }

  public void setUsers(List<UserJSON> users) {
    myUsers = users;
  }

  public List<UserGroupJSON> getSubgroups() {
    return mySubgroups;
  }

  public void setSubgroups(List<UserGroupJSON> subgroups) {
    mySubgroups = subgroups;
  }

  public UserGroupJSON getParent() {
    return myParent;
  }

  public void setParent(UserGroupJSON parent) {
    myParent = parent;
  }
}
