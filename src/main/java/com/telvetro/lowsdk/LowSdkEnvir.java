/*
 * Parses the SDK's environment records: each nested holder turns one JSON source into a Rec with
 * Gson and keeps both the raw source and the parsed Rec in static fields. Product, Channel, Joint
 * and Ext read their source from metadata under their MDK key, while Domain and DomainEntryVar get
 * it from the caller. SetUp must run before getRec is used. The URL lists are indexed by the strap
 * index that LowSdkStrapSlnHelper keeps.
 */
package com.telvetro.lowsdk;

import com.telvetro.hotgo.VerInfo;
import com.telvetro.jean.android.MetaDataHelper;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;

public class LowSdkEnvir {

	/**
	 * LowSdk_InitSdk fills this and serializes it with Gson, so each field name becomes a JSON
	 * key, and renaming a field changes the JSON produced.
	 */
	static class Param {
		public String DeviceId;
		public int StrapSlnIndex;
		public boolean GmMode;
		public boolean OverwriteTokenMode;
		public boolean NeedEnterDebugConsole;
		public boolean ReviewSpyFlag;
		
		public String ProductJsonSrc;
		public String ChannelJsonSrc;
		public String JointJsonSrc;
		public String ExtJsonSrc;
		
		public String DomainEntryVarJsonSrc;
		public String DomainJsonSrc;
		
		public String DllInfoListJsonSrc;
	}
	
	public static class Product {
		private static final String MDK = "lowsdk_envir_product_json_src";
		private static final String TAG = Product.class.getSimpleName();

		/**
		 * Assigned before parsing, so after a failed SetUp it can hold a source that rec was not
		 * built from.
		 */
		private static String strRecJsonSrc;
		private static Product.Rec rec;
		
        public static String getRecJsonSrc() {
            return strRecJsonSrc;
        }
        
		/**
		 * Null until a SetUp succeeds; a failed SetUp leaves any earlier record in place.
		 */
		public static final Product.Rec getRec() {
			return rec;
		}
		
		public static class Rec {
			public String LowSdkProductId;
			public int DataVersion;
			public String BuildTimeVersion;
			public String ImplyDomainId;
			public ArrayList<ProductSetting.Url> UrlList;
			
			public final VerInfo GetBuildTimeVerInfo() {
				return VerInfo.Parse(BuildTimeVersion);
			}
			/**
			 * With two URLs and a stored index of 3, the clamp returns 0. An empty list still
			 * yields index 0 and get then throws, so UrlList must be non-null and non-empty.
			 */
			public final ProductSetting.Url GetUrl() {
				int iUrlIndex = LowSdkStrapSlnHelper.GetOrReadIndex_WithClamp(UrlList.size());
				ProductSetting.Url oUrl = UrlList.get(iUrlIndex);
				return oUrl;
			}
			public String GetWebDataRootUrl() {
				return GetHttpRootUrl() + "/data/v" + DataVersion;
			}
			public String GetPortForwardRootUrl() {
				return GetHttpRootUrl() + "/port-forward";
			}
			/**
			 * Both derived root URLs come through here and so through GetUrl, so saving a new
			 * strap index moves all of them at once.
			 */
			public String GetHttpRootUrl() {
				String strRet = "http://" + GetUrl().ImplyIp;
				return strRet;
			}
		}
		
		/**
		 * Gson gives null for a null source, and the check turns that into a JsonParseException
		 * instead of a silent null rec. Malformed JSON makes Gson throw before rec is touched.
		 */
		public static final void SetUp() {
			strRecJsonSrc = MetaDataHelper.GetString_WithAlphabetEndec(MDK);
			Rec oRec = new Gson().fromJson(strRecJsonSrc, Rec.class);
			if (oRec == null) {
				throw new JsonParseException("rec == null");
			}
			rec = oRec;
		}
	}
	
	public static class ProductSetting {
		public static class Url {
			@Deprecated
			public String ImplyIp;
		}
	}
	
	public static class Channel {
		private static final String MDK = "lowsdk_envir_channel_json_src";

		private static String strRecJsonSrc;
		private static Channel.Rec rec;
		
        public static String getRecJsonSrc() {
            return strRecJsonSrc;
        }
        
		public static final Channel.Rec getRec() {
			return rec;
		}
		
		public static class Rec {
			public String LowSdkChannelId;
			public int DisableGuestCs;

			public String BwChannelShowNameChs;
			public String BwChannelShowNameEn;
		}
		
		public static final void SetUp() {
			strRecJsonSrc = MetaDataHelper.GetString_WithAlphabetEndec(MDK);
			Rec oRec = new Gson().fromJson(strRecJsonSrc, Rec.class);
			if (oRec == null) {
				throw new JsonParseException("rec == null");
			}
			rec = oRec;
		}
	}
	
	public static class Joint {
		private static final String MDK = "lowsdk_envir_joint_json_src";
		private static String strRecJsonSrc;
		private static Joint.Rec rec;
		
        public static String getRecJsonSrc() {
            return strRecJsonSrc;
        }
        
		public static final Joint.Rec getRec() {
			return rec;
		}
		
        /**
         * Joins ids with a tilde: LowSdkJointId a, JointChannelId b and JointProductId c give a~b
         * as the channel express and a~b~c as the product express. A null id appears as the text
         * null.
         */
        public static class Rec
		{
        	private final static String EXPRESS_SP = "~";
        	
			public String LowSdkJointId;
			public String JointChannelId;
			public String JointProductId;
			public String PackageName;
			
			public String GetJointChannelExpress() {
				return LowSdkJointId + EXPRESS_SP + JointChannelId;
			}
			public String GetJointProductExpress() {
				return GetJointChannelExpress() + EXPRESS_SP + JointProductId;
			}
		}
        
        public static final void SetUp() {
            strRecJsonSrc = MetaDataHelper.GetString_WithAlphabetEndec(MDK);
            Rec oRec = new Gson().fromJson(strRecJsonSrc, Rec.class);
            if (oRec == null) {
                throw new JsonParseException("rec == null");
            }
            rec = oRec;
        }
	}

	public static class Ext {
		private static final String MDK = "lowsdk_envir_ext_json_src";

		private static String strRecJsonSrc;
		private static Ext.Rec rec;
		
        public static String getRecJsonSrc() {
            return strRecJsonSrc;
        }
        
		public static final Ext.Rec getRec() {
			return rec;
		}
		
		/**
		 * With no fields, Gson accepts any JSON object here and keeps nothing from it, so only the
		 * raw source carries the data on through Param.
		 */
		public static class Rec {
			
		}
		
		public static final void SetUp() {
			strRecJsonSrc = MetaDataHelper.GetString_WithAlphabetEndec(MDK);
			Rec oRec = new Gson().fromJson(strRecJsonSrc, Rec.class);
			if (oRec == null) {
				throw new JsonParseException("rec == null");
			}
			rec = oRec;
		}
	}
	
	public static class Domain {
		private static final String TAG = Domain.class.getSimpleName();
		
		private static Domain.Rec rec;
		private static String strRecJsonSrc;

		public static String getRecJsonSrc() {
			return strRecJsonSrc;
		}
		public static final Domain.Rec getRec() {
			return rec;
		}
		
		/**
		 * The initializers act as defaults: if a key is absent from the JSON, LowSdkDomainId stays
		 * null and InjectionUrlList stays empty rather than null.
		 */
		public static class Rec {
			public String LowSdkDomainId = null;
			public ArrayList<Url> InjectionUrlList = new ArrayList<Url>();
			
			/**
			 * Uses the same clamped strap index as Product.Rec.GetUrl. With the default empty
			 * list, index 0 is still used and get throws, so the JSON must supply at least one
			 * URL.
			 */
			public final Url GetInjectionUrl() {
				int iInjectionUrlIndex = LowSdkStrapSlnHelper.GetOrReadIndex_WithClamp(InjectionUrlList.size());
				Url oInjectionUrl = InjectionUrlList.get(iInjectionUrlIndex);
				return oInjectionUrl;
			}

			public static class Url
			{
				public String AssetBundleServerUrl;
			    public String WebServerUrl;
			    public String LogicServerPureHttpUrl;
			    public String SupportServerPureHttpUrl;
			    public String LogicServerNetCmdUrl;
			    public String SupportServerNetCmdUrl;
			    public String BbsServerUrl;
			}
		}

		/**
		 * The parameter shadows the static field, which is why the assignment is class-qualified.
		 */
		public static final void SetUp(String strRecJsonSrc) {
			Domain.strRecJsonSrc = strRecJsonSrc;
			Domain.Rec oRec = new Gson().fromJson(Domain.strRecJsonSrc, Domain.Rec.class);
			if (oRec == null) {
				throw new JsonParseException("rec == null");
			}
			rec = oRec;
		}
	}
	
	public static class DomainEntryVar {
		private static final String TAG = DomainEntryVar.class.getSimpleName();
		
		private static DomainEntryVar.Rec rec;
		private static String strRecJsonSrc;

		public static String getRecJsonSrc() {
			return strRecJsonSrc;
		}
		public static final DomainEntryVar.Rec getRec() {
			return rec;
		}
		
		/**
		 * The snake-case field names are the JSON keys Gson matches.
		 */
		public static class Rec {
			public static class Entry {
                public String domain_id;
                public int default_flag;
			}
	        public ArrayList<Entry> entry_list;
	        
		}

		public static final void SetUp(String strRecJsonSrc) {
			DomainEntryVar.strRecJsonSrc = strRecJsonSrc;
			DomainEntryVar.Rec oRec = new Gson().fromJson(DomainEntryVar.strRecJsonSrc, DomainEntryVar.Rec.class);
			if (oRec == null) {
				throw new JsonParseException("rec == null");
			}
			rec = oRec;
		}
	}
}
