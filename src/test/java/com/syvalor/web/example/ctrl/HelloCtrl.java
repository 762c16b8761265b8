package com.syvalor.web.example.ctrl;

import com.syvalor.web.HttpReqMethod;
import com.syvalor.web.annotation.CtrlBean;
import com.syvalor.web.annotation.PathVariable;
import com.syvalor.web.annotation.RequestToBean;
import com.syvalor.web.annotation.UriMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@CtrlBean
public class HelloCtrl {
	@UriMapping(value = "/hello", name = "hello")
	public String hello(HttpServletRequest request) {
		return "Hello " + request.getParameter("who");
	}

	@UriMapping(value = "/user/{id}", name = "user")
	public String user(@PathVariable("id") int id) {
		return "user " + (id + 1);
	}

	@UriMapping(value = "/doc/*.txt", name = "doc")
	public String doc(HttpServletRequest request) {
		return "doc " + request.getRequestURI();
	}

	@UriMapping(value = "/person", name = "person", method = HttpReqMethod.POST)
	public String person(@RequestToBean Person person, HttpServletResponse response) {
		response.setHeader("X-Person", person.getName());
		response.setHeader("X-Scores", java.util.Arrays.toString(person.getScores()));
		return person.getName() + " is " + person.getAge();
	}

	@UriMapping(value = "/inner", name = "inner", remoteCanRequest = false)
	public String inner() {
		return "inner";
	}

	@UriMapping(value = "/fail", name = "fail")
	public String fail() {
		throw new IllegalStateException("boom");
	}

	@UriMapping(value = "class:com.syvalor.web.example.ctrl.HeaderUriMatch", name = "byHeader")
	public String byHeader(HttpServletRequest request) {
		return "matched " + request.getHeader("X-Route");
	}

	public static class Person {
		private String name;
		private int age;
		private int[] scores;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getAge() {
			return age;
		}

		public void setAge(int age) {
			this.age = age;
		}

		public int[] getScores() {
			return scores;
		}

		public void setScores(int[] scores) {
			this.scores = scores;
		}
	}
}
