/*
 * Holds the values for one request: a parameter string, plus the format, name, text and full path
 * of any posted file content. The one-argument constructor sets those four file fields to empty
 * strings.
 */
package com.calsatro.phonetic.http;

/** request 请求参数 */
public class HttpParameterData {
	/* 请求参数字符串 */
	public String parameterString ;
	/* POST内容所属的文件(的格式) */
    public String typeofFile;
    /* POST内容所属文件文件名 */
	public String filename;
	/* POST内容 */
	public String filetext ;
	/* POST内容所属文件全名(包括路径信息) */
	public String fullname ;
	
	public HttpParameterData(String zParameterString){
        this(zParameterString, "","","","");
    }
	
	public HttpParameterData(String zParameterString, String zTypeofFile,
            String zFilename, String zFiletext, String zFullname){
       parameterString = zParameterString;
       typeofFile = zTypeofFile;
       filename = zFilename;
       filetext = zFiletext;
       fullname = zFullname;
    }
}
