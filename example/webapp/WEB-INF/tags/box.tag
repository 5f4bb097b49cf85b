<%@ tag body-content="scriptless" %>
<%@ attribute name="title" required="true" %>
<div class="box"><h2>${title}</h2><jsp:doBody/></div>
