// Stand-in for the Hub client library (not the real one): JSON of a Hub service.
package jetbrains.jetpass.rest.dto;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.Service;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServiceJSON implements IdItem, Service {
  private String myId;
  private String myName;
  private String myHomeUrl;
  private List<String> myBaseUrls;
  private List<String> myRedirectUris;
  private String myApplicationName;
  private String myVendor;
  private String myVersion;
  private String myIconUrl;
  private String myUserUriPattern;
  private String myGroupUriPattern;
  private Boolean myVerified;
  private String mySecret;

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

  public String getHomeUrl() {
    return myHomeUrl;
  }

  public void setHomeUrl(String homeUrl) {
    myHomeUrl = homeUrl;
  }

  public List<String> getBaseUrls() {
    return myBaseUrls;
  }

  public void setBaseUrls(List<String> baseUrls) {
    myBaseUrls = baseUrls;
  }

  public List<String> getRedirectUris() {
    return myRedirectUris;
  }

  public void setRedirectUris(List<String> redirectUris) {
    myRedirectUris = redirectUris;
  }

  public String getApplicationName() {
    return myApplicationName;
  }

  public void setApplicationName(String applicationName) {
    myApplicationName = applicationName;
  }

  public String getVendor() {
    return myVendor;
  }

  public void setVendor(String vendor) {
    myVendor = vendor;
  }

  public String getVersion() {
    return myVersion;
  }

  public void setVersion(String version) {
    myVersion = version;
  }

  public String getIconUrl() {
    return myIconUrl;
  }

  public void setIconUrl(String iconUrl) {
    myIconUrl = iconUrl;
  }

  public String getUserUriPattern() {
    return myUserUriPattern;
  }

  public void setUserUriPattern(String userUriPattern) {
    myUserUriPattern = userUriPattern;
  }

  public String getGroupUriPattern() {
    return myGroupUriPattern;
  }

  public void setGroupUriPattern(String groupUriPattern) {
    myGroupUriPattern = groupUriPattern;
  }

  public Boolean getVerified() {
    return myVerified;
  }

  public void setVerified(Boolean verified) {
    myVerified = verified;
  }

  public String getSecret() {
    return mySecret;
  }

  public void setSecret(String secret) {
    mySecret = secret;
  }

  @Override
  public List<String> getAliasIds() {
    return null;
  }
}
