/*
 * Converts database object names into names usable as file or directory names, and converts them
 * back. A name that holds a character from the escape table, or whose case differs from the
 * requested DefaultCase, becomes that name with the table's characters removed plus a bracketed
 * Base64 copy of the whole original. toObjName decodes that bracket to restore the original.
 * getCount is an unrelated helper that counts substring occurrences.
 */
package com.hh.frame.dbmg.base;

import com.hh.frame.dbmg.exp.obj.base.DefaultCase;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DirNameUtil
{
    /**
     * The keys are the characters that isContainSpecialChar detects and force2DirName strips from
     * a name.
     */
    private static Map<Character,String> map = new HashMap<Character,String>();
    static
    {
        map.put('<', "&lt;");
        map.put('.', "&fullstop;");
        map.put('>', "&gt;");
        map.put('"', "&quot;");
        map.put('*', "&star;");
        map.put('|', "&v_line;");
        map.put('?', "&q_mark;");
        map.put(':', "&colon;");
        map.put('/', "&slash;");
        map.put('\\', "&b_slash;");
    }
    /**判断字符串中是否包含特殊的文件目录符号*/
    public static boolean isContainSpecialChar(String objName)
    {
        // Null, empty or whitespace-only names are reported as having no special character.
        if (StringUtils.isBlank(objName))
        {
            return false;
        }
        char[] chars = objName.toCharArray();
        for (char c : chars)
        {
            if (map.keySet().contains(c))
            {
                return true;
            }
        }
        return false;
    }
    /**
     * Picks plain or encoded form. Special characters always force encoding. Otherwise the name
     * must already match the requested case. For example, "Emp" with UPPER differs from "EMP", so
     * it becomes "Emp [RW1w]", while "EMP" is returned unchanged. A null or NONE case keeps the
     * name as given.
     */
    public static String toDirName(String objName, DefaultCase defCase)
    {
    	if(isContainSpecialChar(objName))
    	{
    		return force2DirName(objName);
    	}
    	else if(defCase == null || defCase == DefaultCase.NONE)
    	{
    		return objName;
    	}
    	else if(defCase == DefaultCase.UPPER)
    	{
    		if(!objName.equals(objName.toUpperCase()))
    		{
    			return force2DirName(objName);
    		}
    		else
    		{
    			return objName;
    		}
    	}
    	else if(defCase == DefaultCase.LOWER)
    	{
    		if(!objName.equals(objName.toLowerCase()))
    		{
    			return force2DirName(objName);
    		}
    		else
    		{
    			return objName;
    		}
    	}
    	else
    	{
    		return objName;
    	}
    }
    public static String force2DirName(String objName)
    {
        if (StringUtils.isBlank(objName))
        {
            return objName;
        }
        String dirName = objName;
        boolean flag = false;
        // The flag is set on every pass, so any non-blank name gets the Base64 suffix, even one
        // with nothing to strip. For example, "aa" becomes "aa [YWE=]".
        for (Character key : map.keySet())
        {
        	// The leading backslash makes the key a literal regex character, so "\\." removes only
        	// dots and not every character.
        	objName = objName.replaceAll("\\" + key, "");
            flag = true;
        }
        if (flag)
        {
            // Example: "a/b" loses its slash to give "ab", then gains "[YS9i]", the Base64 of all
            // of "a/b", giving "ab [YS9i]". The bytes come from the platform default charset, and
            // toObjName decodes with that same default, so both directions must run under the same
            // charset.
            dirName = objName + " [" +
                Base64.getEncoder().encodeToString(dirName.getBytes()) + "]";
        }
        return dirName;
    }
    public static String toObjName(String dirName)
    {
        if (StringUtils.isBlank(dirName))
        {
            return dirName;
        }
        // Decodes only names shaped like "x [base64]". It uses the last " [", since Base64 holds
        // neither a space nor a bracket, and any other name is returned as it is.
        if (dirName.endsWith("]") && dirName.indexOf(" [") != -1)
        {
            dirName = dirName.substring(dirName.lastIndexOf(" [")+2, dirName.length() - 1);
            dirName = new String(Base64.getDecoder().decode(dirName));
        }
        return dirName;
    }
    
    /**
     * 计算str中含有key的个数
     */
    public static int getCount( String str , String key )
    {
        int index = 0;
        int count = 0;
        while ((index = str.indexOf(key)) != -1)
        {
            str = str.substring(index + key.length());
            count++;
        }
        return count;
    }
    
    /**
     * Prints sample encodings and round trips through toObjName to standard output.
     */
    public static void main(String[] args)
    {
        System.out.println(force2DirName("aa"));
        System.out.println(force2DirName("AA"));
        System.out.println(force2DirName("aa\\aa\\aa"));//去除\
        System.out.println(force2DirName("a/;"));
        System.out.println(force2DirName("A/"));
        System.out.println(force2DirName("/a"));
        System.out.println(toObjName(force2DirName("a")));
        System.out.println(toObjName(force2DirName("A")));
        System.out.println(toObjName(force2DirName("aaA")));
        System.out.println(toObjName(force2DirName("aaA")));
        System.out.println(toObjName(force2DirName("a/;")));
        System.out.println(toObjName(force2DirName("A/")));
        System.out.println(toObjName(force2DirName("a1;a;1\\A%a\\a%a")));
        System.out.println(toObjName(force2DirName("A/aA*aaA//a")));
    }
}
