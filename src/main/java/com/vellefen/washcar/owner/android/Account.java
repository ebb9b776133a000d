/*
 * Holds the signed-in customer's profile, cars and parking positions. toMap and valueOf convert
 * the profile fields to and from the string map that AppContext persists through TokenKeeper, so
 * the key names in both must match. The car lists are kept as given and are created empty on first
 * access through getCarsProperty and getCarsStopPosition.
 */
package com.vellefen.washcar.owner.android;

import com.vellefen.washcar.owner.android.entity.CarProperty;
import com.vellefen.washcar.owner.android.entity.CarStopPosition;
import com.vellefen.washcar.owner.android.entity.UserAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Account {
	List<CarStopPosition> positionsData = null;
	List<CarProperty> propertiesData = null;
	UserAccount accountData = null;//客人的付费账户数据
	String mobile= "";
	String lastName = null;
	String token = null;
	Integer userId = null;
	String gender  = null;
	Long expireIn  = null;


	/**
	 * userId and expireIn must be set before this call, because toString is called on them. A null
	 * lastName or gender becomes an empty string, while token and mobile are stored as they are.
	 */
	public Map<String,String> toMap(){
		Map<String,String> map =new HashMap<String,String>();
		map.put("lastName", lastName == null ? "" : lastName);
		map.put("token", token);
		map.put("userId",userId.toString());
		map.put("gender",gender == null ? "" : gender);
		map.put("expireIn", expireIn.toString());
		map.put("mobile", mobile);				
		return map;
	}
	
	/**
	 * Returns null when the map is null or when expireIn, gender, lastName, token or userId is
	 * missing; mobile is optional and otherwise keeps its empty default. The numeric fields are
	 * parsed, so a non-numeric value throws NumberFormatException; for example, expireIn "3600"
	 * becomes 3600L.
	 */
	public static Account valueOf(Map<String,String> map){
		Account account = null;
		if(map == null) return account;
		account = new Account();
		if(map.get("expireIn") == null) return null;
		account.setExpireIn(Long.parseLong(map.get("expireIn")));
		if(map.get("gender") == null) return null;
		account.setGender(map.get("gender"));
		if(map.get("lastName") == null) return null;
		account.setLastName(map.get("lastName"));
		if(map.get("token") == null) return null;
		account.setToken(map.get("token"));
		if(map.get("userId") == null) return null;
		account.setUserId(Integer.parseInt(map.get("userId")));				
		if(map.get("mobile") != null) account.setMobile(map.get("mobile"));
		return account;
	}
	
	/**
	 * Joins the last name with an honorific. A gender equal to "femal" adds 女士, and any other
	 * non-empty gender adds 先生, so lastName 王 with gender male gives 王先生.
	 */
	public String getName(){	
		String  name = "";
		if (lastName != null && !lastName.isEmpty()){
			name = name  + lastName;
		}
		if (gender != null && !gender.isEmpty()){
			name = name  + (gender.equals("femal") ? "女士" : "先生");
		}
		return  name;
	}
	
	public List<CarProperty>  getCarsInfo(){
		return propertiesData;
	}
	
	/**
	 * Rewrites the type codes in place in the given list: "1" becomes 轿车, "2" becomes 越野车 and
	 * other values are left as they are. The list and every car type must be non-null, and the
	 * list itself is then kept.
	 */
	public void setCarsInfo(List<CarProperty> carInfoData){
		for (int i=0; i<carInfoData.size(); i++){
			if (carInfoData.get(i).getCarType().equals("1")){
				carInfoData.get(i).setCarType("轿车");
			}else if (carInfoData.get(i).getCarType().equals("2")){
				carInfoData.get(i).setCarType("越野车");
			}
		}
		this.propertiesData=carInfoData ;
	}
	
	public List<CarStopPosition>  getCarsPositon(){
		return positionsData;
	}
	
	public void  setCarsPositon(List<CarStopPosition> positionData){
		this.positionsData = positionData;
	}
	
	/**
	 * Lazily creates an empty ArrayList that callers can add to; the cast needs any list passed to
	 * setCarsInfo to be an ArrayList.
	 */
	public ArrayList<CarProperty>  getCarsProperty(){
		if (getCarsInfo() == null){
			this.propertiesData = new ArrayList<CarProperty>();
			return  (ArrayList<CarProperty>)this.propertiesData;
		}else{
			return  (ArrayList<CarProperty>)getCarsInfo();
		}		
	}
	
	/**
	 * Works like getCarsProperty for positions, so setCarsPositon must be given an ArrayList for
	 * the cast to succeed.
	 */
	public ArrayList<CarStopPosition>  getCarsStopPosition(){
		if (getCarsPositon()== null){
			this.positionsData = new ArrayList<CarStopPosition>();
			return  (ArrayList<CarStopPosition>)this.positionsData;
		}else{
			return  (ArrayList<CarStopPosition>)getCarsPositon();
		}
	}
	
	public String getLastName() {
		return lastName;
	}

	/**
	 * @param lastName the lastName to set
	 */
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}


	public Integer getUserId() {
		return userId;
	}


	public void setUserId(Integer userId) {
		this.userId = userId;
	}
	
	public UserAccount getAccountData() {
		return accountData;
	}

	public void setAccountData(UserAccount accountData) {
		this.accountData = accountData;
	}
	
	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}	

	public Long getExpireIn() {
		return expireIn;
	}

	public void setExpireIn(Long expireIn) {
		this.expireIn = expireIn;
	}

	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	
	
}
