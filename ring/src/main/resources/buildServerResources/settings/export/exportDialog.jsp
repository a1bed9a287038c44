<%@ page import="com.jetbrains.teamcity.ring.web.settings.export.RingExportDialogController" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<form method="post" action="${pageContext.request.contextPath}<%=RingExportDialogController.PATH%>">
  <p>User group to export:</p>
  <c:forEach var="root" items="${exportBean.exportRoots}">
    <label><input type="radio" name="exportUserGroupKey" value="<c:out value='${root.userGroup.key}'/>"/>
      <c:out value="${root.userGroup.name}"/>: ${root.userToExportCount} users, ${root.userGroupToExportCount} groups without a Hub ID</label><br/>
  </c:forEach>
  <p>
    <label><input type="checkbox" name="exportUsers" value="true" checked/> Export users</label><br/>
    <label><input type="checkbox" name="exportUserGroups" value="true" checked/> Export user groups</label>
  </p>
  <c:forEach var="wrapper" items="${exportBean.factoryWrappers}">
    <p>
      <label><input type="checkbox" name="<%=RingExportDialogController.FACTORY_ENABLED_PREFIX%>${wrapper.factoryId}" value="true" ${wrapper.factory.enabledByDefault ? 'checked' : ''}/>
        <c:out value="${wrapper.factory.description}"/></label>
      <c:if test="${wrapper.factory.settingsJspPath != null}"><jsp:include page="${wrapper.factory.settingsJspPath}"/></c:if>
    </p>
  </c:forEach>
  <input type="submit" value="Export"/>
</form>
