// Stand-in for the Hub client library (not the real one): JSON of a user's details, typed by "type".
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = DetailsJSON.class)
@JsonSubTypes(@JsonSubTypes.Type(value = LdapDetailsJSON.class, name = "LdapDetailsJSON"))
public class DetailsJSON {
}
