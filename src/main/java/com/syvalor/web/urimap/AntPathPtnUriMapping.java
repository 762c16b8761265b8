/*
 * Matches request paths against Ant-style patterns one segment at a time. setUri splits the
 * pattern on "/" and tags each segment as literal, one "?", one "*", or a segment that is exactly
 * "**". matches splits the service URI the same way and walks both arrays in matchesFrom. There,
 * "**" spans zero or more request segments by searching forward for the next pattern segment and
 * recursing, trying later candidates when a branch fails. setUri must run before matches, because
 * uriParts and uriMatchRules stay null until then.
 */
package com.syvalor.web.urimap;

import com.syvalor.web.processor.UriDispatcher;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

public class AntPathPtnUriMapping extends ComplexUriMapConfig{
	
	public static final int WILDCARD_NONE = 0;
	public static final int WILDCARD_SINGLECHAR = 1;
	public static final int WILDCARD_ANYCHAR = 2;
	public static final int WILDCARD_ANYDIR = 3;

	public AntPathPtnUriMapping(UriDispatcher uriDispatcher){
		super(uriDispatcher);
	}
	
	/**
	 * The array order matters because setUri stores index+1 as the rule: "?" is 1, "*" is 2 and
	 * "**" is 3, which equal the WILDCARD_ constants.
	 */
	private static final String[] WILDCARDS=new String[]{"?","*","**"};
	private static boolean existsWildcard(String uri){
		for(int i=0;i<WILDCARDS.length;i++){
			int index = uri.indexOf(WILDCARDS[i]);
			if(index!=-1){
				return true;
			}
		}
		return false;
	}

	private String[] uriParts;
	private int[] uriMatchRules;
	
	public static ComplexUriMapConfig tryInstanceComplexUri(String uri, UriDispatcher uriDispatcher){
		if(uri==null||existsWildcard(uri)==false){
			return null;
		}
		return new AntPathPtnUriMapping(uriDispatcher);
		
	}	
	
	public void setUri(String uri){
		if (uri == null || uri.equals("")) {
			throw new IllegalArgumentException("uri is null");
		}
		if (!uri.startsWith("/")) {
			throw new IllegalArgumentException("uri must be start with '/'");
		}
		if(!existsWildcard(uri)){
			throw new IllegalArgumentException("uri must be containers wildcards:"
				+Arrays.toString(WILDCARDS));
		}
		String[] uriPartArr = uri.split("/");
		int[] uriMatchArr = new int[uriPartArr.length];

		for (int i = 0; i < uriPartArr.length; i++) {
			String uriPart=uriPartArr[i];
			int matchCnt = 0;
			int matchRule = WILDCARD_NONE;
			for (int j = 0; j < WILDCARDS.length; j++) {
				int index = uriPart.indexOf(WILDCARDS[j]);
				if (index != -1) {
					boolean yes=false;
					// A "*" counts only when the next character is not another "*", and only the
					// first occurrence in the segment is inspected. So "a*" is ANYCHAR, while
					// "a**" passes neither this test nor the length-2 "**" test and stays a
					// literal.
					if (j == 1) {
						int partLen=uriPart.length();
						if(partLen-1<=index){
							yes= true;
						}
						else{
							yes= uriPart.charAt(index + 1) != '*';
						}
					} else if (j == 2) {
						if (uriPart.length() != 2) {
							yes=false;
						} else {
							yes=true;
						}
					} else {
						yes=true;
					}
					if (yes) {
						matchRule = j+1;
						matchCnt++;
					}
				}

			}
			// A segment that mixes wildcard kinds, such as "a?*", is rejected, and so is a "**"
			// placed directly after another "**".
			if (matchCnt > 1) {
				throw new IllegalArgumentException("unsupport uri[" + uri
						+ "]");
			}
			uriMatchArr[i]=matchRule;
			if(matchRule==WILDCARD_ANYDIR && i>0){//**前面相邻不能再有**通配
				if(uriMatchArr[i-1]==WILDCARD_ANYDIR){
					throw new IllegalArgumentException("unsupport uri[" + uri
							+ "]");
				}
			}
		}
		this.uri = uri;
		this.uriMatchRules=uriMatchArr;
		this.uriParts=uriPartArr;
	}
	
	private boolean matchUriPart(String uriPtn, String reqUri, int matchRule){
		switch(matchRule){
		case WILDCARD_NONE:
			return uriPtn.equals(reqUri);
		case WILDCARD_SINGLECHAR:{
			// "?" stands for exactly one character, so the lengths must be equal. Only the first
			// "?" position is skipped, so a second "?" in the same segment must match literally.
			if(uriPtn.length()!=reqUri.length()){
				return false;
			}
			else{
				int iTmp = uriPtn.indexOf('?');
				for(int j=0;j<uriPtn.length();j++){
					if(j!=iTmp){
						if(uriPtn.charAt(j) != reqUri.charAt(j)){
							return false;
						}
					}
				}						
				return true;
			}
		}
		case WILDCARD_ANYCHAR:{
			int partCnt = uriPtn.length();
			int inPartCnt = reqUri.length();
			// The part before "*" is checked from the front and the part after it from the back.
			// For example, "a*z" (length 3) accepts "az" (length 2) and "abcz", because the
			// request only needs to be at least one shorter than the pattern.
			if(inPartCnt<partCnt-1){//长度不足以容纳*两侧的固定字符
				return false;
			}
			int iTmp = uriPtn.indexOf('*');
			for(int j=0;j<iTmp;j++){
				if(uriPtn.charAt(j) != reqUri.charAt(j) ){
					return false;
				}
			}
			int inTmp = inPartCnt-1;
			for(int j=partCnt-1;j>iTmp;j--){
				if(uriPtn.charAt(j) != reqUri.charAt(inTmp--) ){
					return false;
				}						
			}						
			return true;
		}
		default:{
			throw new IllegalArgumentException("unsupported matchRule:"+matchRule);
		}			
		}
	}
	
	private int findNextMatch(String[] reqUriPartArr, int fromIndex, String uriPtn, int ptnMatchRule){
		for(int i=fromIndex;i<reqUriPartArr.length;i++){
			if(matchUriPart(uriPtn, reqUriPartArr[i], ptnMatchRule)){
				return i;
			}
		}
		return -1;
	}

	public boolean matches(HttpServletRequest request, String serviceUri){
		if(serviceUri==null){
			return false;
		}
		return matchesFrom(serviceUri.split("/"), 0, 0);
	}

	private boolean matchesFrom(String[] reqUriPartArr, int reqIndex, int ptnIndex){
		for(;ptnIndex<uriParts.length;){
			String uriPart=uriParts[ptnIndex];
			int matchRule=this.uriMatchRules[ptnIndex];
			if(reqIndex>=reqUriPartArr.length){
				return matchRule==WILDCARD_ANYDIR && ptnIndex+1>=uriParts.length;
			}
			String inUriPart=reqUriPartArr[reqIndex];
			if(matchRule==WILDCARD_ANYDIR){
				int nextPtnIndex=ptnIndex+1;
				if(nextPtnIndex>=uriParts.length){//末尾的**匹配剩余全部路径
					return true;
				}
				int index=this.findNextMatch(reqUriPartArr, reqIndex, uriParts[nextPtnIndex], uriMatchRules[nextPtnIndex]);
				while(index!=-1){
					if(matchesFrom(reqUriPartArr, index+1, nextPtnIndex+1)){
						return true;
					}
					index=this.findNextMatch(reqUriPartArr, index+1, uriParts[nextPtnIndex], uriMatchRules[nextPtnIndex]);
				}
				return false;
			}
			else{
				if(matchUriPart(uriPart, inUriPart, matchRule)==false){
					return false;
				}
				ptnIndex++;
				reqIndex++;
			}
		}
		// request segments left over after the pattern do not match: "/a/*" is not "/a/b/c"
		return reqIndex>=reqUriPartArr.length;
	}
	
}
