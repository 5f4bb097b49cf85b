<%@ page contentType="text/html; charset=UTF-8" %>
<html>
  <head><title>Hello</title></head>
  <body>
    <% String name = request.getParameter("name"); %>
    <p>Hello, ${empty param.name ? "world" : param.name}!</p>
    <p>You asked at <%= new java.util.Date() %>.</p>
  </body>
</html>
