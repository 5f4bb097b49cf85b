<%@ page contentType="text/html; charset=UTF-8" %>
<html>
  <body>
    <p>Hello, ${param.name}.</p>
  </body>
</html>
