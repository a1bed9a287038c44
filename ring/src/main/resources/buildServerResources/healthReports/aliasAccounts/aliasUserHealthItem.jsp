<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="data" value="${healthStatusItem.additionalData}"/>
<c:set var="mainUser" value="${data.mainUserProvider.mainItem}"/>
<p>One Hub account is linked to several users:</p>
<ul>
  <li>main: <c:out value="${mainUser != null ? mainUser.descriptiveName : data.originalMainUser.descriptiveName}"/></li>
  <c:forEach var="user" items="${data.aliasUsers}">
    <li>alias: <c:out value="${user.descriptiveName}"/></li>
  </c:forEach>
</ul>
