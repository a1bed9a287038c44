<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="data" value="${healthStatusItem.additionalData}"/>
<c:set var="mainGroup" value="${data.mainUserGroupProvider.mainItem}"/>
<p>One Hub group is linked to several user groups:</p>
<ul>
  <li>main: <c:out value="${mainGroup != null ? mainGroup.name : data.originalMainUserGroup.name}"/></li>
  <c:forEach var="group" items="${data.aliasUserGroups}">
    <li>alias: <c:out value="${group.name}"/></li>
  </c:forEach>
</ul>
