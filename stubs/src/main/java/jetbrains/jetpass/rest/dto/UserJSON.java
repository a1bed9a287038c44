// Stand-in for the Hub client library (not the real one): JSON of a Hub user.
package jetbrains.jetpass.rest.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import jetbrains.jetpass.api.IdItem;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserJSON implements IdItem {
  private String myId;
  private String myLogin;
  private String myName;
  private List<String> myAliasIds;
  private Boolean myBanned;
  private ProfileJSON myProfile;
  private List<DetailsJSON> myDetails;
  private List<UserGroupJSON> myGroups;

  public String getId() {
    return myId;
  }

  public void setId(String id) {
    myId = id;
  }

  public String getLogin() {
    return myLogin;
  }

  public void setLogin(String login) {
    myLogin = login;
  }

  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  public List<String> getAliasIds() {
    return myAliasIds;
  }

  public void setAliasIds(List<String> aliasIds) {
    myAliasIds = aliasIds;
  }

  public Boolean getBanned() {
    return myBanned;
  }

  public void setBanned(Boolean banned) {
    myBanned = banned;
  }

  public ProfileJSON getProfile() {
    return myProfile;
  }

  public void setProfile(ProfileJSON profile) {
    myProfile = profile;
  }

  public List<DetailsJSON> getDetails() {
    return myDetails;
  }

  public void setDetails(Collection<DetailsJSON> details) {
    myDetails = details == null ? null : new ArrayList<DetailsJSON>(details);
  }

  public List<UserGroupJSON> getGroups() {
    return myGroups;
  }

  public void setGroups(List<UserGroupJSON> groups) {
    myGroups = groups;
  }
}
