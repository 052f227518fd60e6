/*
 * Test helper that forwards publishes to the PublishTopics singleton: rPub has overloads for a
 * single string and a string array, and pPub calls the singleton's pPub. main builds one sample
 * JSON message by hand and publishes it once with rPub to a slash-separated channel.
 */
package com.torvaren.Test;

import com.torvaren.CrossTopic.PublishTopics;

public class PublishExample {
	/**
	 * 发布主题
	 * @param channelNo
	 * @param context
	 */
	public void rPub(String channelNo,String context) {
		// Fetches the singleton on every call rather than keeping a reference.
		PublishTopics pubTd=PublishTopics.getInstance();
		pubTd.rPub(channelNo, context);
		
	}
	/**
	 * 发布主题
	 * @param channelNo
	 * @param context
	 */
	public void rPub(String channelNo,String[] context) {
		PublishTopics pubTd=PublishTopics.getInstance();
		pubTd.rPub(channelNo, context);
		
	}
	/**
	 * 发布主题,P
	 * @param channelNo
	 * @param context
	 */
	public void pPub(String channelNo,String context) {
		PublishTopics pubTd=PublishTopics.getInstance();
		pubTd.pPub(channelNo, context);
		
	}
	
	
	/**
	 * Builds the payload piece by piece; each append must keep quotes, braces and commas balanced,
	 * because the result is sent as a raw string with no JSON check here.
	 */
	public static void main(String[] args) {
		PublishExample publish=new PublishExample();
		StringBuilder sBuilder=new StringBuilder();
		sBuilder.append("{");
		sBuilder.append("\"Cmd\": 33,");
		sBuilder.append("\"Cmd_desc\": \"0x21\",");
		sBuilder.append("\"Event\": \"GATHER_INFO\",");
		sBuilder.append("\"TimeSpan\": \"2016-01-22 16:57:45.311\",");
		sBuilder.append("\"D_type\": \"JSON\",");
		sBuilder.append("\"C_Type\": \"Front\",");
		sBuilder.append("\"AREA_ID\":\"ZZZZZ861001\",");
		sBuilder.append("\"CHNL_NO\":\"ZZZZZ861001KKA02\",");
		sBuilder.append("\"I_E_TYPE\":\"E\",");
		sBuilder.append("\"SEQ_NO\":\"05621601221657162697\",");
		sBuilder.append("\"Data\": {");
		sBuilder.append("\"CAR\":{\"VE_NAME\":\"\",\"CAR_EC_NO\":\"\",\"CAR_EC_NO2\":\"\",\"VE_CUSTOMS_NO\":\"\",\"VE_WT\":\"\"},");
		sBuilder.append("\"CIMCESEAL\":{\"CIMC_ESEALDATA\":\"\"},");
		sBuilder.append("\"CONTA\":{\"CIVE_NAME\":\"\",\"CONTA_NUM\":\"\",\"CONTA_RECO\":\"\",\"CONTA_ID_F\":\"\",\"CONTA_ID_B\":\"\"},");
		sBuilder.append("\"IC\":{\"DR_IC_NO\":\"0900072015\","
						+ "\"IC_NO\":\"\",\"IC_SEQUENCE\":\"\","
						+ "\"IC_VEHICLE_NO\":\"\",\"IC_BUSI_MESS\":\"\","
						+ "\"IC_VEHICLE_TYPE\":\"\",\"IC_ISSUE_TIME\":\"\","
						+ "\"IC_VALID_TIME\":\"\",\"IC_WEIGHT_INFO\":\"\","
						+ "\"IC_GOODS_WT\":\"\",\"IC_TRANS_MODE\":\"\",\"TOTAL_AMOUNT\":\"\","
						+ "\"TRANSFER_DATA\":\"\",\"IS_DIRECT\":\"\","
						+ "\"TIANKEDATA\":\"\",\"HUADONGDATA\":\"\",\"CIQ_IC_TYPE\":\"\","
						+ "\"GOODSICTEMPNO\":\"\",\"IC_BILL_NO\":\"\",\"IC_CONTA_ID\":\"\",\"IC_CO_CUSTOMS_NO\":\"\","
						+ "\"IC_DR_CUSTOMS_NO\":\"\","
						+ "\"IC_ESEAL_ID\":\"\",\"IC_GROSS_WT\":\"\",\"IC_VE_CUSTOMS_NO\":\"\",\"IC_VE_NAME\":\"\"},");
		sBuilder.append("\"PIC\":{\"PICNAME\":\"\"},");
		sBuilder.append("\"SEAL\":{\"ESEAL_ID\":\"\"},");
		sBuilder.append("\"VENOIDENTIFY\":{\"VIVE_NAME\":\"\",\"VePICNAME1\":\"\",\"VePICNAME2\":\"\"},");
		sBuilder.append("\"WEIGHT\":{\"GROSS_WT\":\"\"},");
		sBuilder.append("\"YTTMVideoCard\":{\"BVEHICLENO\":\"\",\"CVEHICLENO\":\"\",\"FVEHICLENO\":\"\"},");
		sBuilder.append("\"CHNL_TYPE\":\"\",");
		sBuilder.append("\"FILE_TIME\":\"\",");
		sBuilder.append("\"GATHER_FLAG\":\"\",");
		sBuilder.append("\"USERID\":\"\",");
		sBuilder.append("\"YWTYPE\":\"\"");
		sBuilder.append("}");
		// Closes Data first, then the outer object.
		sBuilder.append("}");
		
		// The channel's segments repeat values from the payload: AREA_ID, CHNL_NO, I_E_TYPE and
		// Cmd, in that order.
		publish.rPub("FRONT_GRATH/ZZZZZ861001/ZZZZZ861001KKA02/E/33",sBuilder.toString());
	}
}
