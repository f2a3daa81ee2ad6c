/*
 * Supplies a fixed JSON literal and two Gson helpers that map such text onto PicJson or
 * H4Response; main prints the literal and runs it through parsePicJson.
 */
package api;

import com.google.gson.Gson;
import com.renlato.pojo.H4Response;
import com.renlato.pojo.PicJson;

public class SampleJsonDemo {

	/**
	 * Returns one concatenated literal holding an object with a status string and three arrays.
	 * Entries in response1 carry picbig, a picsmall array, buyHref, and nested picInfo and
	 * peopleInfo objects. Entries in response2 carry advpic, advhref and code, and entries in
	 * response3 add advdescp and advpri. Every value, including the numeric-looking ones, is
	 * written as a JSON string, so model fields must accept them in that form.
	 */
	public static String getSampleJson() {
		return "{\"status\":\"2015123012/no\",\"response1\":[{\"picbig\":\"http://img.tgod.cn/siteupload/upload/UserFile/User_1000123/201510/" +
				"01_1920159390.jpg\",\"picsmall\":[\"http://img.tgod.cn/siteupload/upload_x/UserFile/User_1000123/201510/02_1919599235.jpg\"," +
				"\"http://img.tgod.cn/siteupload/upload_x/UserFile/User_1000123/201510/03_1059399872.jpg\"," +
				"\"http://img.tgod.cn/siteupload/upload_x/UserFile/User_1000123/201510/04_1059567871.jpg\"]," +
				"\"buyHref\":\"https://item.taobao.com/item.htm?spm=a217f.7832019.1998786530.1.DYxYjt&id=523135835803\"," +
				"\"picInfo\":{\"total\":\"200\",\"rest\":\"10\",\"money\":\"20\",\"code\":\"1qwerty123sd\"}," +
				"\"peopleInfo\":{\"name\":\"晓月清泉\",\"height\":\"170\",\"age\":\"1982\",\"city\":\"北京\"}}," +
				"{\"picbig\":\"http://img.tgod.cn/siteupload/upload/UserFile/User_1010035/201510/01_0948233282.jpg\"," +
				"\"picsmall\":[\"http://img.tgod.cn/siteupload/upload_x/UserFile/User_1010035/201510/02_1038352099.jpg\"," +
				"\"http://img.tgod.cn/siteupload/upload_x/UserFile/User_1010035/201510/033_1017369850.jpg\"," +
				"\"http://img.tgod.cn/siteupload/upload_x/UserFile/User_1010035/201510/04_1039091970.jpg\"]," +
				"\"buyHref\":\"https://item.taobao.com/item.htm?spm=a217f.7832019.1998786530.1.DYxYjt&id=523135835803\"," +
				"\"picInfo\":{\"total\":\"200\",\"rest\":\"10\",\"money\":\"20\",\"code\":\"1qwerty143sd\"}," +
				"\"peopleInfo\":{\"name\":\"晓月清泉\",\"height\":\"170\",\"age\":\"1982\",\"city\":\"北京\"}}," +
				"{\"picbig\":\"http://img.tgod.cn/siteupload/upload/UserFile/User_1000398/201411/01_2049286686.jpg\"," +
				"\"picsmall\":[\"http://img.tgod.cn/siteupload/upload_x/UserFile/User_1000398/201411/02_2049362565.jpg\"," +
				"\"http://img.tgod.cn/siteupload/upload_x/UserFile/User_1000398/201411/03_2049417253.jpg\"," +
				"\"http://img.tgod.cn/siteupload/upload_x/UserFile/User_1000398/201411/04_2049462259.jpg\"]," +
				"\"buyHref\":\"https://item.taobao.com/item.htm?spm=a217f.7832019.1998786530.1.DYxYjt&id=523135835803\"," +
				"\"picInfo\":{\"total\":\"200\",\"rest\":\"10\",\"money\":\"20\",\"code\":\"1qwerty223sd\"}," +
				"\"peopleInfo\":{\"name\":\"晓月清泉\",\"height\":\"170\",\"age\":\"1982\",\"city\":\"北京\"}}]," +
				"\"response2\": [{\"advpic\":\"https://gd2.alicdn.com/bao/uploaded/i2/59223896/TB2OmfwapXXXXbdXXXXXXXXXXXX_!!59223896.jpg_400x400.jpg\"," +
				"\"advhref\":\"http://http://www.jshoppers.com/gb/kensaku2.asp?shubetsu=950\",\"code\":\"12adf3eeee\"},"+
				"{\"advpic\":\"http://img12.360buyimg.com/vclist/jfs/t2161/129/1867190523/18662/a06ed646/56839c70N1716cf6a.jpg\"," +
				"\"advhref\":\"http://http://www.jshoppers.com/gb/kensaku2.asp?shubetsu=950\",\"code\":\"12adf3ee32ee\"}]," +
				"\"response3\": [{\"advpic\":\"http://chcdn.jshoppers.com/imgshop/251-2015-E/ps/CE15S0230ps01.jpg\"," +
				"\"advhref\":\"http://item.jd.com/1843600.html\",\"advdescp\":\"心家宜 单杆伸缩落地晾衣架 可移动晒衣架 挂衣\",\"advpri\":\"¥69.00\",\"code\":\"12adf3ee13ee\"},"+
				"{\"advpic\":\"http://chcdn.jshoppers.com/imgshop/251-2015-E/ps/CE15S0181ps01.jpg\"," +
				"\"advhref\":\"http://item.jd.com/1843600.html\",\"advdescp\":\"心家宜 单杆伸缩落地晾衣架 可移动晒衣架 挂衣\",\"advpri\":\"¥69.00\",\"code\":\"12adf3ee3ee\"}]}";
	}

	/**
	 * Builds a new Gson on each call. Only keys that match a field name in PicJson are filled, and
	 * keys with no matching field are skipped. Malformed text makes Gson throw instead of
	 * returning null.
	 */
	public static PicJson parsePicJson(String json) {
		return new Gson().fromJson(json, PicJson.class);
	}

	/**
	 * Does the same mapping as parsePicJson but onto H4Response, so the one sample string can be
	 * checked against either model.
	 */
	public static H4Response parseH4Response(String json) {
		return new Gson().fromJson(json, H4Response.class);
	}

	public static void main(String[] args) {
		String json = getSampleJson();
		System.out.println(json);
		// The parsed object is dropped; the call only shows whether parsing the sample succeeds or
		// throws.
		parsePicJson(json);
	}

}
