<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<a href="${pageContext.request.contextPath}${ringForceLoginUrl}"><c:out value="${loginUrlLinkText}"/></a>
