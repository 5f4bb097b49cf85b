<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%@ taglib prefix="t" tagdir="/WEB-INF/tags" %>
<%@ taglib prefix="f" uri="http://example.com/format" %>
<jsp:useBean id="today" class="java.util.Date"/>
<% String greeting = "Hello"; int visits = greeting; %>
<html>
  <body>
    <t:box title="Welcome">
      <p>Today is <f:date value="${today.time}"/>; ${today.nosuch}, ${g:shout()}</p>
      <p>Hello, ${param.name}. <g:hello name="${g:shout(param.name)}"/></p>
      <p><%= greeting.len %> letters, <%= today.getTime() %> ms</p>
    </t:box>
  </body>
</html>
