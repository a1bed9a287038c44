<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:if test="${ringHeaderBean.enabled}">
<div id="hubHeader"
     data-root-url="<c:out value='${ringHeaderBean.teamCityRootUrl}'/>"
     data-hub-proxy-url="<c:out value='${ringHeaderBean.hubProxyUrl}'/>"
     data-service-id="<c:out value='${ringHeaderBean.teamCityServiceId}'/>"
     data-guest="${ringHeaderBean.guest}">
  <a href="<c:out value='${ringHeaderBean.hubBaseUrl}'/>">Hub</a>
</div>
</c:if>
