// Stand-in for the Hub client library (not the real one): one page of a Hub list.
package jetbrains.jetpass.client.accounts;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Page<T> {
  @JsonProperty("total") private Integer myTotal;
  @JsonProperty("skip") private Integer mySkip;
  @JsonProperty("items") private List<T> myItems;

  public Page() {
  }

  public Page(int total, int skip, List<T> items) {
    myTotal = total;
    mySkip = skip;
    myItems = items;
  }

  /** The number of items that match, on all pages. */
  public Integer getTotal() {
    return myTotal;
  }

  public List<T> getItems() {
    return myItems;
  }
}
