<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="bean" value="${projectRingSettingsBean}"/>
<div id="hubProjectSettings">
  <p>
    Matched Hub project:
    <c:choose>
      <c:when test="${bean.matchedRingProject != null}"><a href="${bean.matchedRingProject.url}"><c:out value="${bean.matchedRingProject.name}"/></a></c:when>
      <c:otherwise>none</c:otherwise>
    </c:choose>
  </p>
  <c:if test="${bean.suggestedRingProject != null}">
    <p>Suggested Hub project: <a href="${bean.suggestedRingProject.url}"><c:out value="${bean.suggestedRingProject.name}"/></a></p>
  </c:if>
  <form method="post" action="${pageContext.request.contextPath}/hubPlugin/matchProject.html" onsubmit="return BS.HubProjectSettings.submit(this);">
    <input type="hidden" name="projectExternalId" value="<c:out value='${bean.project.externalId}'/>"/>
    <c:forEach var="ringProject" items="${bean.ringProjects}">
      <c:set var="selected" value="${ringProject == bean.matchedRingProject || ringProject == bean.suggestedRingProject}"/>
      <label><input type="radio" name="ringProjectId" value="<c:out value='${ringProject.id.id}'/>" ${selected ? 'checked' : ''}/>
        <c:out value="${ringProject.name}"/></label> (<a href="${ringProject.url}">open in Hub</a>)<br/>
    </c:forEach>
    <label><input type="radio" name="ringProjectId" value="${bean.noneId}"/> No match (reset)</label><br/>
    <input type="submit" value="Save"/>
    <span class="error" id="hubProjectSettingsError"></span>
  </form>
</div>
