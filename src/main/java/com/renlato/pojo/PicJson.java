/*
 * Data holder for the home-page advert payload: one list of picture cards and two lists of
 * adverts. All nested types are static and getter-only, and they keep every value, including money
 * and age, as an unparsed String. The lists start empty, so a freshly built object returns empty
 * lists rather than null.
 */
package com.renlato.pojo;

import java.util.ArrayList;

/**
 * 首页广告数据(/h4/ad/json)：status 为 yyyyMMddHH，response1 为图片卡片，response2 为横幅广告，
 * response3 为侧栏广告
 */
public class PicJson {

	private String status;
	private ArrayList<PicObject> response1 = new ArrayList<>();
	private ArrayList<AdvObject> response2 = new ArrayList<>();
	private ArrayList<AdvObject> response3 = new ArrayList<>();

	public String getStatus() {
		return status;
	}
	/**
	 * Each list getter returns the live list, not a copy, so a caller that modifies it changes
	 * this object.
	 */
	public ArrayList<PicObject> getResponse1() {
		return response1;
	}
	public ArrayList<AdvObject> getResponse2() {
		return response2;
	}
	public ArrayList<AdvObject> getResponse3() {
		return response3;
	}

	public static class PicObject {
		private String picbig;
		private String[] picsmall;
		private String buyHref;
		private PicInfo picInfo;
		private PeopleInfo peopleInfo;

		public String getPicbig() {
			return picbig;
		}
		/**
		 * Returns the array itself, so writing into it changes this card.
		 */
		public String[] getPicsmall() {
			return picsmall;
		}
		public String getBuyHref() {
			return buyHref;
		}
		public PicInfo getPicInfo() {
			return picInfo;
		}
		public PeopleInfo getPeopleInfo() {
			return peopleInfo;
		}
	}

	/**
	 * total has no getter, so only rest, money and code are readable.
	 */
	public static class PicInfo {
		private String total;
		private String rest;
		private String money;
		private String code;

		public String getRest() {
			return rest;
		}
		public String getMoney() {
			return money;
		}
		public String getCode() {
			return code;
		}
	}

	public static class PeopleInfo {
		private String name;
		private String height;
		private String age;
		private String city;

		public String getName() {
			return name;
		}
		public String getHeight() {
			return height;
		}
		public String getAge() {
			return age;
		}
		public String getCity() {
			return city;
		}
	}

	public static class AdvObject {
		private String advpic;
		private String advhref;
		private String code;
		private String advdescp;
		private String advpri;

		public String getAdvpic() {
			return advpic;
		}
		public String getAdvhref() {
			return advhref;
		}
		public String getCode() {
			return code;
		}
		public String getAdvdescp() {
			return advdescp;
		}
		public String getAdvpri() {
			return advpri;
		}
	}
}
