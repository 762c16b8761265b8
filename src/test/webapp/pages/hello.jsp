<%@ page contentType="text/plain; charset=UTF-8" %>JSP says hello to <%= request.getAttribute("who") %>.
