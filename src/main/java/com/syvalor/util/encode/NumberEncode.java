/*
 * Turns a BigDecimal with at most 9 decimal places into a signed 19-digit integer and back. encode
 * moves the decimal point out, XORs the magnitude with keyNum and appends the scale as a last
 * digit, then confuse scatters those digits, each substituted through a digit table, between
 * random pad digits. decode runs the same steps in reverse, with unConfuse, and carries the sign
 * and the keyNum XOR back. The static magicSeed is changed on every encode, so equal inputs give
 * different ciphers.
 */
package com.syvalor.util.encode;

import java.math.BigDecimal;
import java.sql.SQLException;

public class NumberEncode {
	/**
	 * Powers of ten 10^0..10^18; the index is a digit count, and 10^18 is the smallest 19-digit
	 * value.
	 */
	static private final long tenPowerArr[]={
		1,
		10,
		100,
		1000,
		10000,
		100000,
		1000000,
		10000000,
		100000000,
		1000000000,
		10000000000L,
		100000000000L,
		1000000000000L,
		10000000000000L,
		100000000000000L,
		1000000000000000L,
		10000000000000000L,
		100000000000000000L,
		1000000000000000000L
	};
	/**
	 * Per-digit substitution table, read at (digit+mi)%10; unMagicTenTab uses the second array as
	 * its reverse lookup.
	 */
	static private final byte magicTenTabArr[]=new byte[10];
	static private final byte unMagicTenTabArr[]=new byte[10];
	static {
		magicTenTabArr[0]=2;
		magicTenTabArr[1]=4;
		magicTenTabArr[2]=6;
		magicTenTabArr[3]=8;
		magicTenTabArr[4]=1;
		magicTenTabArr[5]=3;
		magicTenTabArr[6]=5;
		magicTenTabArr[7]=7;
		magicTenTabArr[8]=9;
		magicTenTabArr[9]=0;
		
		unMagicTenTabArr[0]=9;
		unMagicTenTabArr[1]=4;
		unMagicTenTabArr[3]=5;
		unMagicTenTabArr[4]=1;
		unMagicTenTabArr[5]=6;
		unMagicTenTabArr[6]=2;
		unMagicTenTabArr[7]=7;
		unMagicTenTabArr[8]=3;
		unMagicTenTabArr[9]=8;
	}
	/**
	 * Binary search over tenPowerArr for the decimal digit count of |l|; e.g. 1234 narrows m
	 * 9→4→2→3 and returns 4, and 0 returns 1.
	 */
	private static int getDigitNumber(long l) {
		int b=0,t,m;
		if(l<0)
			l=-l;
		t=tenPowerArr.length;
		for(m=t>>>1;;) {
			if(l<tenPowerArr[m]) {
				if(m-1==b)
					return m;
				t=m;
				m=(m+b)>>>1;
			}
			else if(l>tenPowerArr[m]) {
				if(m+1==t)
					return m+1;
				b=m;
				m=(m+t)>>>1;
			}
			else
		        return m+1;
		}
    }
	/**
	 * Substitutes each of the low cnt digits separately, recursing from the right, so a leading
	 * zero inside a two-digit chunk is still substituted.
	 */
	private static long magicTenTab(long l,int cnt,long mi) {
		if(cnt==1) {
			int index = (int)((l+mi)%10);
			return (long)magicTenTabArr[index];
		}
		long lf,rh;
		lf=l%10;
		rh=l/10;
		lf=magicTenTab(lf,1,mi);
		rh=magicTenTab(rh,cnt-1,mi);
		return rh*10+lf;
	}
	/**
	 * Reverse of magicTenTab: looks up each digit, then subtracts mi, wrapping below zero by
	 * adding 10.
	 */
	private static long unMagicTenTab(long l,int cnt,long mi) {
		if(cnt==1) {
			int index = unMagicTenTabArr[(int)l] - (int)mi;
			if(index<0)
				index+=10;
			return index;
		}
		long lf,rh;
		lf=l%10;
		rh=l/10;
		lf=unMagicTenTab(lf,1,mi);
		rh=unMagicTenTab(rh,cnt-1,mi);
		return rh*10+lf;
	}
	/**
	 * Shared across calls and stepped by 2 each time, so calls in the same millisecond still give
	 * different pad digits.
	 */
	private static int magicSeed=1001;
	/**
	 * Scales the clock by the seed and forces the result to exactly numCnt digits with a non-zero
	 * leading digit, so confuse can use all of its digits.
	 */
	private static long getMagicNum(int numCnt) {
		long ll = System.currentTimeMillis();
		 magicSeed+=2;
		 if(magicSeed==0)
	         magicSeed=1001;
		 ll *= magicSeed;
		 if(ll<0)
	         ll=-ll;
		 int mCnt = getDigitNumber(ll);
		 if(mCnt<numCnt) {
			 ll+=tenPowerArr[numCnt-1];
		 }
		 else if(mCnt>numCnt) {
			 ll %= tenPowerArr[numCnt];
			 if(ll<tenPowerArr[numCnt-1])
				 ll+=tenPowerArr[numCnt-1];
		 }
		 return ll;
	}
	/**
	 * Layout from the right: digit 0 is mi, digits 1-2 hold the substituted digit count, then data
	 * chunks follow, each substituted with the current mi. After each chunk the next pad digit
	 * becomes the new mi. When mi is even, the chunk takes two digits. Once pad runs out, the rest
	 * of the data goes in one chunk. With 16-digCnt pad digits, positions 0..17 are filled.
	 */
	private static long confuse(long l,int keyNum) {
		int digCnt = getDigitNumber(l);
		int padCnt = tenPowerArr.length-3-digCnt;
		long magicNum = getMagicNum(padCnt);
		long mi = magicNum%10;
		magicNum /= 10;
		long lRet = mi + magicTenTab(digCnt,2,mi)*10;
		long iTmp;	
		int retCnt=3;
		int dCnt,retOrigCnt=0;
		while(true) {
			if(retOrigCnt>=digCnt)
				break;
			dCnt = 1;
			if(magicNum!=0 && mi%2==0 && digCnt-retOrigCnt>=2)
				dCnt=2;
			if(magicNum==0)
				dCnt = digCnt-retOrigCnt;
			retOrigCnt+=dCnt;
			iTmp = l%tenPowerArr[dCnt];
			iTmp=magicTenTab(iTmp,dCnt,mi);
			lRet += iTmp*tenPowerArr[retCnt];
			l /= tenPowerArr[dCnt];
			retCnt+=dCnt;
			if(magicNum==0)
				continue;
			if(l!=0) {
				mi = magicNum%10;
				magicNum /= 10;
				lRet += mi*tenPowerArr[retCnt];
				retCnt+=1;
			}
			else {
				lRet += magicNum*tenPowerArr[retCnt];
			}
		}
		// The top digit is kept within 1..8, so the result always has 19 digits and stays below
		// Long.MAX_VALUE.
		if(mi == 9)
			mi-=1;
		else if(mi == 0)
			mi+=1;
		
		lRet += mi*tenPowerArr[18];
		return lRet;
	}
	/**
	 * Reads mi and the digit count, then walks the chunks as confuse laid them out; the top digit
	 * is never read.
	 */
	private static long unConfuse(long l,int keyNum) throws SQLException {
		if(l<tenPowerArr[18])
			throw new SQLException("NumberOfCipher2=="+19+",but:"+l,"SY002");
		long lr=0;
		long mi = l%10;
		l /= 10;
	
		int origCnt = (int)(l % 100);
		l /= 100;
		
		origCnt=(int)unMagicTenTab(origCnt,2,mi);
		if(origCnt>15)
			throw new SQLException("NumberOfCipher1=="+15+",but:"+origCnt,"SY002");
		
		// padPos counts pad digits read (mi counts as the first); reaching padCnt means confuse's
		// pad was used up, so the rest of the data is one chunk.
		int padCnt = tenPowerArr.length-3-origCnt;
		long iTmp;	
		int origPos,origLen=0;
		int padPos=1;
		while(true) {
			if(origLen>=origCnt)
				break;
			origPos=1;
			if(padPos<padCnt) {
				if(mi%2==0 && origCnt-origLen>=2)
					origPos=2;
			}
			else {				
				origPos = origCnt-origLen;
			}
				
			iTmp = l%tenPowerArr[origPos];
			iTmp=unMagicTenTab(iTmp,origPos,mi);
			
			lr += iTmp*tenPowerArr[origLen];
			l /= tenPowerArr[origPos];	
			origLen+=origPos;
			if(padPos<padCnt) {	
				mi = l%10;				
				l /= 10;				
				padPos++;
			}
		}
		return lr;
	}	
	/**
	 * E.g. 1234.56 with keyNum 1234: scale 2 gives 123456, XOR gives 124562, and the scale digit
	 * makes 1245622.
	 */
	static public BigDecimal encode(BigDecimal dec,int keyNum) throws SQLException {
		if(dec==null)
			return null;
		int scale = dec.scale();
		if(scale<0)
			scale=0;
		if(scale>9)
			throw new SQLException("scale<=9"+",but Number:"+dec,"SY001");
		if(scale>0)
			dec = dec.movePointRight(scale);
		long l = dec.longValue();
		boolean neg = false;
		if(l<0) {
			neg = true;
			l=-l;
		}
		l ^= keyNum;		
		int digitCnt=getDigitNumber(l);		
		// At most 14 digits, so after the scale digit the count is at most 15, the limit unConfuse
		// checks, and at least one pad digit remains.
		if(l>0) {
			if(digitCnt > 14)
				throw new SQLException("NumberOfDigit<="+14+",but:"+digitCnt,"SY001");
			l *=10;
			l+=scale;
		}
		else {
			l=scale;
		}
		l = confuse(l,keyNum);
		if(!neg)
				return new BigDecimal(l);
		else		
			return new BigDecimal(-l);
	}	
	/**
	 * Only whole numbers are accepted, because encode always returns scale 0.
	 */
	static public BigDecimal decode(BigDecimal dec,int keyNum) throws SQLException {
		if(dec==null)
			return null;
		int scale = dec.scale();
		if(scale<0)
			scale=0;
		if(scale!=0)
			throw new SQLException("cipher2NumScale"+"=="+0+",but:"+scale,"SY002");
		long l = dec.longValue();
		boolean neg = false;
		if(l<0) {
			neg = true;
			l=-l;
		}
		l=unConfuse(l,keyNum);
		// A result below 10 is a bare scale digit from encode's zero case.
		if(l>=10) {
			scale = (int)(l % 10);
			l=l / 10;		
		}
		else if(l<10 && l>=0) {
			scale=(int)l;
			l=0;
		}
		else
			throw new SQLException("cipher1>=0,but:"+l,"SY002");
		l ^= keyNum;
		if(neg)
			l=-l;
		dec = new BigDecimal(l);	
		if(scale>0)
			dec = dec.movePointLeft(scale);
		return dec;
	}
	/**
	 * Encodes one value ten times to show the ciphers differ on each call, then prints shift
	 * results.
	 */
	static public void main(String args[]) throws SQLException {
		BigDecimal bd = new BigDecimal("1234.56"); 
		BigDecimal bd2;
		long l1 = System.currentTimeMillis();
		for(int i=0;i<10;i++) {
			bd2 = encode(bd,1234);
			System.out.println(bd+"->"+bd2);	
		}
		long l2 = System.currentTimeMillis();
		System.out.println("cost:"+(l2-l1));
		System.out.println("6 >>> 1="+(6>>>1));
		System.out.println("5 >>> 1="+(5>>>1));		
		System.out.println("102 >>> 1="+(102>>>1));		
	}
}
