// Stand-in for the Hub client library (not the real one): JSON of a Hub resource.
package jetbrains.jetpass.rest.dto;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import jetbrains.jetpass.api.IdItem;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ResourceJSON implements IdItem {
  private String myId;
  private String myType;
  private String myKey;
  private String myName;
  private ServiceJSON myService;
  private ProjectJSON myProject;

  public String getId() {
    return myId;
  }

  public void setId(String id) {
    myId = id;
  }

  public String getType() {
    return myType;
  }

  public void setType(String type) {
    myType = type;
  }

  public String getKey() {
    return myKey;
  }

  public void setKey(String key) {
    myKey = key;
  }

  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  public ServiceJSON getService() {
    return myService;
  }

  public void setService(ServiceJSON service) {
    myService = service;
  }

  public ProjectJSON getProject() {
    return myProject;
  }

  public void setProject(ProjectJSON project) {
    myProject = project;
  }

  @Override
  public List<String> getAliasIds() {
    return null;
  }
}
