/*
 * Acts as a client for a line-based text protocol. Callers fill a table of two-character field
 * codes, and the table is sent over a TCP socket as one comma-separated line ended by a carriage
 * return. The reply line uses the same format and is merged back into the same table. Long field
 * names are translated to codes through a lookup built in the constructor, which also marks fields
 * whose values are shown as X characters in logs. Values are stored percent-encoded so commas and
 * control characters cannot break the line format, and they are decoded again on read. The usual
 * sequence is Init, then SetTField calls, then Process, then GetTField calls, and finally Confirm
 * or Reverse, which sends a short follow-up carrying the saved handle, station and ID and then
 * closes the socket.
 */
package RalroZa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

/**
 * Each instance keeps one field table and at most one open socket, and every public method reads
 * or replaces that shared state; nothing here synchronizes access to it.
 */
public class RalroZa_2 {

	/**
	 * Current message, keyed by two-character code (or by any two-character name exactly as the
	 * caller passed it), with values held in percent-encoded form; Init replaces it with a fresh
	 * table and a reply is merged into it.
	 */
	private Hashtable<String, String> Tfield;
	/**
	 * Code-to-entry lookup; when the same code is registered twice the later addField call
	 * replaces the entry, so the later mask flag is the one that counts.
	 */
	private Hashtable<String, MiraServFieldName> ShortToFieldMapping;
	/**
	 * Long-name-to-entry lookup keyed by the upper-cased long name; when two long names are
	 * registered with the same code, both resolve to that code.
	 */
	private Hashtable<String, MiraServFieldName> FieldToShortMapping;
	private PrintWriter loggerPrintWriter;

	/**
	 * One row of the field table: the upper-cased code and long name, plus whether the value is
	 * replaced by X characters when logged.
	 */
	private class MiraServFieldName {
		public MiraServFieldName (String shortFieldName, String longFieldName, boolean maskData) {
			ShortFieldName = shortFieldName;
			LongFieldName = longFieldName;
			MaskData = maskData;
		}
		public String ShortFieldName;
		public String LongFieldName;
		public boolean MaskData;
	}

	/**
	 * Starting debug flag handed to the logger factory; a DEBUG line in mira.ini updates it
	 * together with the logger's own flag.
	 */
	private boolean isLog = true;
	public static boolean logToFile = false;
	/**
	 * Reads name=value settings from mira.ini in the working directory; names are trimmed and
	 * upper-cased and values only trimmed, so "miraservport = 2078" sets port1 to 2078. Unknown
	 * names are ignored apart from being logged.
	 */
	private void OpenMiraIni () {
		try {
			File file = new File("mira.ini");
			FileReader fr = new FileReader(file);
			BufferedReader in = new BufferedReader(fr);
			String line;
			while((line = in.readLine()) != null) {
				String [] VarPair = line.split("=");
				// split("=") drops trailing empty parts, so "MIRASERVPORT=" yields one part and
				// "A=b=c" yields three; both fail this check and leave the setting unchanged.
				if (VarPair.length==2) {
					VarPair[0] = VarPair[0].trim().toUpperCase();
					VarPair[1] = VarPair[1].trim();
					try {
						if (VarPair[0].equals("MIRASERVHOST"))  host1 = VarPair[1];
						if (VarPair[0].equals("SOCKETCONNECTTIMEOUT"))  socketConnectTimeout = Integer.parseInt(VarPair[1]);
						// RESPONSETIMEOUT and HOSTTIMEOUT both set the same read timeout, so
						// whichever appears later in the file wins.
						if (VarPair[0].equals("RESPONSETIMEOUT"))  responseTimeout = Integer.parseInt(VarPair[1]);
						if (VarPair[0].equals("HOSTTIMEOUT"))  responseTimeout = Integer.parseInt(VarPair[1]);
						if (VarPair[0].equals("MIRASERVHOST2")) host2 = VarPair[1];
						if (VarPair[0].equals("MIRASERVPORT")) port1 = Integer.parseInt(VarPair[1]);
						if (VarPair[0].equals("MIRASERVPORT2")) port2 = Integer.parseInt(VarPair[1]);
						// The logger already exists when this runs, so the file name and roll
						// interval are written straight into it as well as into the fields here;
						// logFileName is static, so this changes it for every instance.
						if (VarPair[0].equals("LOGFILENAME")) logger.logFileName = logFileName = VarPair[1];
						if (VarPair[0].equals("LOGROLLINTERVAL")) logger.logRollInterval = logRollInterval = Long.parseLong(VarPair[1]);
						// Only "1" or a case-insensitive "yes" turns debug logging on; any other
						// value, "true" included, turns it off.
						if (VarPair[0].equals("DEBUG")) if (VarPair[1].equals("1") || VarPair[1].toUpperCase().equals("YES")) logger.isLog=isLog=true; else logger.isLog=isLog=false;
					} catch (NumberFormatException e) {
						logger.log("Error parsing " + VarPair[0]);
					}
				}
				// Every line, whether it matched a setting or not, is echoed to the log.
				logger.log(line);
			}
			logger.log("mira.ini opened for reading");
			in.close();
		} catch (Exception e) {
			// Any other failure, such as the file being absent, leaves the constructor defaults in
			// place.
			logger.log("MiraServ cannot read ini file.  Please place the file in " + System.getProperty("user.dir"));
		}
	}

	/**
	 * Registers a code and long name in both lookups, upper-casing both so that lookups which
	 * upper-case their input match regardless of the caller's case.
	 */
	private void addField (String shortName, String longName, boolean maskData) {
		MiraServFieldName msfn = new MiraServFieldName(shortName.toUpperCase(), longName.toUpperCase(), maskData);
		ShortToFieldMapping.put(shortName.toUpperCase(), msfn);
		FieldToShortMapping.put(longName.toUpperCase(), msfn);
	}
	private static long id = 0;
	/**
	 * Synchronized so that instances built on different threads still get distinct numbers from
	 * the shared static counter.
	 */
	private static synchronized long generateObjectID() {return id++;}
	/**
	 * Field initializers run before the constructor body, so this ID is ready when the constructor
	 * passes it to the logger factory.
	 */
	private String objectID = new Long(generateObjectID()).toString();
	/**
	 * Passed to the logger factory and overridable by LOGROLLINTERVAL in mira.ini.
	 */
	private long logRollInterval = 86400; //one day worth of seconds
	/**
	 * host1/port1 is the primary target and host2/port2 the fallback. The config copies hold what
	 * the defaults plus mira.ini produced, and the public Init restores them after SetTField
	 * overrides or redirects.
	 */
	private String host1,host2,configHost1, configHost2;
	private int port1,port2,configPort1,configPort2;
	/**
	 * The open connection, kept across Process calls so a later request reuses it; null means
	 * connect must open a new one.
	 */
	Socket sock=null;
	/**
	 * Milliseconds allowed for each connection attempt; primary and fallback are timed separately,
	 * so two failing attempts can take up to twice this long.
	 */
	private int socketConnectTimeout = 10000;
	/**
	 * Compared against wall-clock milliseconds while waiting for a reply; it can be set from
	 * mira.ini or with SetTField("HOSTTIMEOUT", ...).
	 */
	private long responseTimeout =1000 * 60 * 3; //three minutes
	/**
	 * Set once a read timeout has already sent a reversal, so that a later Confirm or Reverse for
	 * the same transaction is skipped instead of sent again.
	 */
	private boolean didResponseTimeout;

	/**
	 * Static, so all instances share one value, and each new constructor resets it to the default
	 * before reading mira.ini.
	 */
	static String logFileName;
	LoggerBase logger;
	/**
	 * Builds the instance in a fixed order: defaults, logger, optional mira.ini, a snapshot of the
	 * configured targets, the field table, and then a fresh message through Init(false). The
	 * snapshot must come after the ini read, because the public Init restores hosts and ports from
	 * it.
	 */
	public RalroZa_2() {
		host1="localhost";
		host2="localhost";
		port2 = 2077;
		port1 = 2077;
		logFileName = "RalroZa.log";
		logger = MiraLogFactory.CreateLogger(isLog,objectID,logFileName,logRollInterval);

		String javaVendorURL = System.getProperty("java.vendor.url");
		// The ini file is skipped when the java.vendor.url property contains "android", which
		// leaves the defaults above as the configuration.
		if (javaVendorURL.matches(".*android.*")) {
			logger.log("Android Operating System Detected - Skipping OpenMiraIni()");
		} else {
			OpenMiraIni();
		}
		configHost1 = host1;
		configHost2 = host2;
		configPort1 = port1;
		configPort2 = port2;

		// The table and both lookups are created only here, after the ini read, so nothing earlier
		// in the constructor may call SetTField.
		Tfield = new Hashtable<String, String>();
		ShortToFieldMapping = new Hashtable<String, MiraServFieldName>();
		FieldToShortMapping = new Hashtable<String, MiraServFieldName>();
									// Each row maps a two-character code to a long name. A true
									// third argument hides the value behind X characters in
									// SetTField logs and in the masked request and reply logs; the
									// stored and sent value stays unchanged.
									addField("AU","AccountCode"  , false);
									addField("AB","ActionCode"   , false);
									addField("A1","Amount_1"     , false);
									addField("A2","Amount_2"     , false);
									addField("AC","Approval_Cd"  , false);
									addField("CM","Comp_Seq_Number", false);
									addField("DT","DateTime"     , false);
									addField("DM","Display_Msg"  , false);
									addField("HD","HostDateTime" , false);
									addField("ID","ID_Seq_Number", false);
									addField("IR","ISOResponseCode", false);
									addField("IN","Invoice_num"  , false);
									addField("MT","MessageType"  , false);
									addField("OA","OperatorLanguage" , false);
									addField("OM","OperatorMessage", false);
									addField("OD","OperatorMessageDetail", false);
									addField("RE","Reference_Msg" , false);
									addField("RN","ReceiptRefNum", false);
									addField("RC","Response_Code", false);
									addField("RM","Response_Msg" , false);
									addField("SI","StationID"    , false);
									addField("TI","TermID"       , false);
									addField("NI","NodeID"       , false);
									addField("T1","Track1"       , true);
									addField("T2","Track2_Acc"   , true);
									addField("TC","TransCode"    , false);
									addField("TT","TransType"    , false);
									addField("PH","PPHeader"     , true);
									addField("PF","PPFields"     , true);
									addField("HH","PPHostHeader" , false);
									addField("HF","PPHostFields" , false);
									addField("CA","Card_Type"    , false);
									addField("DR","Base24"       , false);
									addField("O1","OrgActionCode", false);
									addField("O2","OrgResponse_Code", false);
									addField("O3","OrgISOResponseCode", false);
									addField("O4","OrgDisplay_Msg", false);
									addField("O5","OrgReceipt_Msg", false);
									addField("O6","OrgOperatorMessage" , false);
									addField("O7","OrgOperatorMessageDetail", false);
									addField("O8","OrgApproval_Cd", false);
									addField("BD","HostDate"     , false);
									addField("RT","HostTime"     , false);
									addField("DE","Tran_Desc"    , false);
									addField("AY","AccountType"  , false);
									addField("D1","Address_Line1", false);
									addField("D2","Address_Line2", false);
									addField("D3","Address_Line3", false);
									addField("VR","Avs_Response_C", false);
									addField("VM","Avs_Response_M", false);
									addField("B1","Balance"      , false);
									addField("B0","PrevBalance"  , false);
									addField("AM","AppAmount"    , false);
									addField("AA","CAmountAdj"   , false);
									addField("CR","CAmountCredits", false);
									addField("AD","CAmountDebits", false);
									addField("NA","CNumAdj"      , false);
									addField("NC","CNumCredits"  , false);
									addField("ND","CNumDebits"   , false);
									addField("CV","CVV_CODE"     , true);
									addField("CE","CVV_Response" , false);
									addField("C1","CVV_Indicator", false);
									addField("CD","Card_Desc"    , false);
									addField("AT","CardType"     , false);
									addField("CO","Country"      , false);
									addField("CC","Country_Code" , false);
									addField("ED","Echo_Data"    , false);
									addField("EO","Extended_Op_Id", false);
									addField("OL","LanguageCode" , false);
									addField("OP","OperatorID"   , false);
									addField("MA","Receipt_Msg_Account", false);
									addField("RX","Receipt_Msg_Txt", false);
									addField("PX","POSReceiptTxt", false);
									addField("SX","EIGEN_SERVER_RECEIPT_MSG_TXT", false);
									addField("RA","Receipt_Msg_Action", false);
									addField("CX","Cust_Receipt_Msg_Txt", false);
									addField("RL","Receipt_Lang" , false);
									addField("CL","Cust_Receipt_Lang", false);
									addField("SE","Statement_Desc", false);
									addField("TR","TransactionCounter", false);
									addField("ZP","Zip"          , false);
									addField("GE","GE"           , false);
									addField("PA","Pan"          , true);
									addField("EX","ExpiryDate"   , true);
									addField("TA","TipAmount"    , false);
									addField("TM","TipFlag"      , false);
									addField("TH","TranHandle"   , false);
									addField("MI","MsgID"        , false);
									addField("E2","SecondExpiryDate", true);
									addField("P2","SecondPan"    , true);
									addField("S1","SecondTrack1" , true);
									addField("S2","SecondTrack2" , true);
									addField("CN","CheckNum"     , false);
									addField("CS","DebitFeeSurchargeAmount", false);
									addField("BT","Rcpt_Banner_Top", false);
									addField("BB","Rcpt_Banner_Bottom", false);
									addField("ST","SAFTran"      , false);
									addField("SF","SAFIndicator" , false);
									addField("GH","GCHost"       , false);
									addField("FI","FIHost"       , false);
									addField("PS","POSStatus"    , false);
									addField("OC","OfferCode"    , false);
									addField("MR","MICR"         , false);
									addField("BR","BankRoute"    , false);
									addField("BA","BankAccount"  , false);
									addField("BC","BankCheqNum"  , false);
									addField("SL","StoreCreditLeft", false);
									addField("Q1","QualifyAmount1", false);
									addField("Q2","QualifyAmount2", false);
									addField("XA","TaxAmount"    , false);
									addField("X2","TaxAmount2"   , false);
									addField("CB","CashBackFlag" , false);
									addField("CK","CashBackAmount", false);
									addField("PM","PlanCode"     , false);
									addField("PO","PONumber"     , false);
									addField("SN","StoreNum"     , false);
									addField("LN","LaneNum"      , false);
									addField("TO","TelCoID"      , false);
									addField("AP","AccessPIN"    , false);
									addField("VN","VouchSerNum"  , false);
									addField("AR","AuxResponseCode", false);
									addField("RB","ExtPaReq"     , false);
									addField("SB","ExtPaRes"     , false);
									addField("S0","MiraUserID"   , false);
									addField("OU","OrgMiraUserID", false);
									addField("VC","VERespCode"   , false);
									addField("UR","ACS_URL"      , false);
									addField("VA","CAVV"         , false);
									addField("WR","CAVV_RespCode", false);
									addField("XD","XID"          , false);
									addField("EI","ECI"          , false);
									addField("AS","VAACode"      , false);
									// UR, VA, WR, XD, EI and AS are registered a second time here
									// with new long names. The code lookup now returns these later
									// entries, while both the earlier and the later long names
									// still translate to the same code.
									addField("UR","ExtAuthURL"      , false);
									addField("VA","ExtAuthVerVal"      , false);
									addField("WR","ExtAuthVerRes" , false);
									addField("XD","ExtXID"         , false);
									addField("EI","ExtECI"          , false);
									addField("AS","ExtVAA"     , false);
									addField("EU","ExtReturnURL" , false);
									addField("AL","ExtAuthHTML"  , false);
									addField("H0","TransactionHandle", false);
									addField("XR","ExtraChargeReason", false);
									addField("XC","ExtraCharge" , false);
									addField("SY","SalesType"    , false);
									addField("CU","CustomerInfo" , false);
									addField("DU","Duration"     , false);
									addField("1D","SupplementaryDate1", false);
									addField("2D","SupplementaryDate2", false);
									addField("1T","SupplementaryTime1", false);
									addField("2T","SupplementaryTime2", false);
									addField("1C","SupplementaryCity1", false);
									addField("2C","SupplementaryCity2", false);
									addField("1S","SupplementaryState1", false);
									addField("2S","SupplementaryState2", false);
									addField("3S","SupplementaryState3", false);
									addField("UB","SupplementaryNumber", false);
									addField("UN","SupplementaryName", false);
									addField("OV","Override"     , false);
									addField("EM","EntryMethod"  , false);
									addField("RF","RetryFlag"    , false);
									addField("AN","ApplicationName", false);
									addField("OR","Odometer"     , false);
									addField("1P","ProductCode1" , false);
									addField("2P","ProductCode2" , false);
									addField("3P","ProductCode3" , false);
									addField("1A","ProductAmount1", false);
									addField("2A","ProductAmount2", false);
									addField("3A","ProductAmount3", false);
									addField("UP","UnitPrice"       , false);
									addField("QU","Quantity"        , false);
									addField("SV","ServiceIndicator", false);
						addField("FR","FleetRefNum"           , false);
						addField("RP","RecurringPayment"      , false);
								addField("TF","TaxFlag"              , false);
								addField("Z1","SupplementaryZip1"    , false);
								addField("RQ","RequestType"          , false);
								addField("AI","AmountLimit"          , false);
								addField("EN","EmployeeNum"          , false);
								addField("EY","EmployeeName"         , false);
								addField("WN","WorkstationNum"       , false);
								addField("CF","RemoteConfigField"    , false);
								addField("RV","RemoteConfigValue"    , false);
								addField("NS","InstanceName"         , false);
								addField("C2","ForcedCard_Type"      , false);
								addField("A6","ForcedCardType"       , false);
								addField("S3","SelectedCardType"     , false);
								addField("ET","EMVCapableCardType"   , false);
								addField("SW","SwipeRetries"         , false);
				addField("EA","EnabledCards"              , false);
				addField("EL","CTLSEnabledCards"          , false);
								addField("TK","TrackEToken"          , false);
								addField("CT","Check_Id_Data"        , false);
								addField("CG","ApplicationCryptogram", false);
								addField("CI","CID"                  , false);
								addField("IA","IssuerAuthenticationData" , false);
								addField("IS","IssuerApplicationData", false);
								addField("TV","TVR"                  , false);
								addField("XS","TSI"                  , false);
								addField("IP","AIP"                  , false);
								addField("VF","CVMResults"           , false);
								addField("PQ","PANSequenceNumber"    , false);
								addField("A7","ApplicationIDTerminal", false);
								addField("A8","ApplicationID"      , false);
								addField("ES","EMVStatistics"      , false);
								addField("E0","EmvData"            , false);
								addField("AE","ApplicationLabel"   , false);
								addField("UU","UnpredicatbleNumber", false);
								addField("TY","Trans_Type"         , false);
								addField("FA","FallbackIndicator"  , false);
								addField("HN","CardholderName"     , false);
								addField("CP","TerminalCapabilities",false);
								addField("PV","PinPadVersion"      , false);
								addField("MY","EIGEN_MKEY"                     , true);
								addField("SP","EIGEN_STARTUP_POLL"             , false);
								addField("SM","EIGEN_SIM_NUM"                  , false);
								addField("XW","XWalletMessagePayload"      , false);
								addField("C9","EIGEN_CRASH_INFO"               , false);
								addField("LL","EIGEN_LOG_LINE"                 , false);
								addField("RS","EIGEN_TERMINAL_INFO"                    , false);
								addField("A5","RelatedApprovalCodes"                   , false);
								addField("C3","CardPresent"                   , false);
								addField("HP","EIGEN_SHUTDOWN_POLL"                    , false);
								addField("DI","EIGEN_DEBUG_INFO"                     , false);
								addField("OI","EIGEN_OS_INFO"                     , false);
								addField("JO","EIGEN_JOURNEY_FORWARD"                     , false);
								addField("VV","EIGEN_VERSION"                     , false);
								addField("VO","EIGEN_OTHER_VERSIONS"                     , false);
								addField("PP","EIGEN_PINPAD_PARAM"                     , false);
								addField("PC","PaymentCapabilities"                   , false);
								addField("TD","DebitTermID"                   , false);
								addField("TG","TermIDGroup"                   , false);
								addField("NM","NonMAC"                   , false);
								addField("RR","EIGEN_REVERSAL"                   , false);
								addField("O9","EIGEN_ORG_IDSEQNUM"                   , false);
								addField("H1","EIGEN_HOST_IDSEQNUM"                   , false);
										addField("A0","EIGEN_ORG_AMOUNT" 								 , false);
										addField("T0","EIGEN_ORG_TRANHANDLE" 							 , false);
										addField("T9","EIGEN_ORG_TRANSCODE" 								 , false);
								addField("B2","Balance2"                   , false);
								addField("AF","ExtendedCardType"                   , false);
								addField("GT","GratuityAmount"                   , false);
								addField("GP","GratuityPaidAmount"                   , false);
								addField("SC","Surcharging"                   , false);
								addField("OS","EIGEN_ORG_SURCHARGE_AMOUNT"                   , false);
											addField("OK","EIGEN_ORG_CASHBACK_AMOUNT"             , false);
											addField("Y1","LoyaltyPt1"                   , false);
											addField("Y2","LoyaltyPt2"                   , false);
											addField("YA","LoyaltyAmount"                   , false);
											addField("YB","LoyaltyBalance"                   , false);
											addField("YT","EIGEN_LOYALTYTYPE"                   , false);
											addField("IC","RemoteCommand"                   , false);
											addField("UD","EIGEN_REMOTECOMMANDID"                   , false);
											addField("PI","EIGEN_POLLINTERVAL"                   , false);
											addField("NV","EIGEN_NAMEVALUE"                   , false);
											addField("GS","EIGEN_GETSECTION"                   , false);
											addField("PU","EIGEN_PUBLICKEY"                   , false);
											addField("IK","EIGEN_PRIVATEKEYID"                   , false);
											addField("EF","EIGEN_ENCRYPTEDFIELD"                   , false);
											addField("SH","EIGEN_HASHPAN"                   , false);
											addField("HT","EIGEN_HASHPAN2"                   , false);
											addField("SA","EIGEN_HASHSALT"                   , false);
											addField("HL","EIGEN_HASHSALT2"                   , false);
											addField("HS","EIGEN_HASH_SALT_LIST"                   , false);
											addField("R0","RptType"                   , false);
											addField("R1","EIGEN_REPORTHANDLE"                   , false);
											addField("R2","EIGEN_REPORTBLOBHANDLE"                   , false);
											addField("R3","EIGEN_REPORTFONT"                   , false);
											addField("BS","EIGEN_NUMOFBLOBS"                   , false);
											// These two rows have an empty long name, and the
											// empty key ends up mapped to the later row. A
											// SetTField or GetTField call with an empty name
											// therefore resolves to B4.
											addField("B3","" , false);
											addField("B4","" , false);
											addField("B5","EIGEN_FILEHANDLE"                   , false);
											addField("B6","EIGEN_FILEBLOBHANDLE"                   , false);
											addField("B7","EIGEN_FILEBLOB"                   , false);
											addField("B8","EIGEN_FILESIZE"                   , false);
											addField("BM","EIGEN_BLOBMD5"                   , false);
											addField("FL","EIGEN_FILE_LIST"                   , false);
											addField("TS","EIGEN_TXSENDER"                   , false);
											addField("PN","PPSerialNum"                   , false);
											addField("PB","PINBlock"                   , true);
											addField("MF","EIGEN_REQ_MAC_BLOCK"                   , false);
											addField("MB","EIGEN_RESP_MAC_BLOCK"                   , false);
						addField("BF","EIGEN_BALANCE_FIELD"                   , false);
											addField("MK","EIGEN_PP_MAC_KEY"                   , true);
											addField("PK","EIGEN_PP_PIN_KEY"                   , true);
											addField("EK","EIGEN_PP_ENCRYPT_KEY"                   , true);
											addField("TN","TraceNum"                   , false);
											addField("FH","EIGEN_FORCED_HANDSHAKE"                   , false);
											addField("KI","EIGEN_KEY_INDEX"                   , false);
											addField("KM","EIGEN_KEY_MODE"                   , false);
											addField("MH","EIGEN_MIRADIAL_HANDLE"                   , false);
											addField("QF","QPSFloorLimit"                   , false);
											addField("CY","CurrencyCode"                   , false);
											addField("E1","EIGEN_EMV_IN"                   , false);
											addField("I0","IACDefault"                   , false);
											addField("I1","IACDenial"                   , false);
											addField("I2","IACOnline"                   , false);
											addField("I3","TACDefault"                   , false);
											addField("I4","TACDenial"                   , false);
											addField("I5","TACOnline"                   , false);
											addField("NX","SkipExpDateCheck"                   , false);
											addField("C0","POSCard_Type"                   , false);
											addField("A9","POSCardType"                   , false);
											// BS was first registered as EIGEN_NUMOFBLOBS. This
											// row replaces that entry in the code lookup, and both
											// long names resolve to BS.
											addField("BS","EIGEN_BUFFER_SIZE"                   , false);
											addField("SS","EIGEN_SERVICE_LEVEL_STATISTICS"                   , false);
											addField("MM","EIGEN_MICROS_MESSAGE"                   , false);
											addField("MN","TableNum"                   , false);
											addField("GN","GroupNum"                   , false);
											addField("MV","RevenueCenter"                   , false);
											addField("CH","CashChange"                   , false);
											addField("P9","EIGEN_PAN_MISMATCH"                   , false);
											addField("C8","EIGEN_COM_LOG"                   , false);
											addField("RU","ReceiptRequired"                   , false);
											addField("SO","ShortToken"                   , false);
											addField("TP","EIGEN_TOKEN_POLL"                   , false);
											addField("MC","EIGEN_MBCARDTYPE"                   , false);
											addField("P6","EIGEN_PIN_CAPABLE"                   , false);
											addField("RI","Receipt_ISORespCode"                   , false);
											addField("RO","Receipt_RespCode"                   , false);
											addField("JT","EIGEN_JOURNEY_TRANSHANDLE"                   , false);
											addField("VE","VerificationMethod"                   , false);
											addField("VT","VirtualTerminalUser"                   , false);
											addField("C4","CashOutFlag"                   , false);
											addField("C5","CheckName"                   , false);
											addField("RY","ResponseType"                   , false);
											addField("DA","EIGEN_TERMINAL_DATETIME"                   , false);
											addField("SR","SignatureRequired"                   , false);
											addField("SG","SigCapAttempted"                   , false);
											addField("SD","SigCapData"                   , false);
											addField("MX","SigCapMaxX"                   , false);
											addField("M4","SigCapMaxY"                   , false);
											addField("L1","PPDisplayLine1"                   , false);
											addField("L2","PPDisplayLine2"                   , false);
											addField("L3","PPDisplayLine3"                   , false);
											addField("L4","PPDisplayLine4"                   , false);
											addField("L5","PPDisplayLine5"                   , false);
											addField("L6","PPDisplayLine6"                   , false);
											addField("L7","PPDisplayLine7"                   , false);
											addField("L8","PPDisplayLine8"                   , false);
											addField("L9","PPDisplayLine9"                   , false);
											addField("L0","PPDisplayLine10"                   , false);
											addField("LA","PPDisplayLine11"                   , false);
											addField("LB","PPDisplayLine12"                   , false);
											addField("LC","PPDisplayLine13"                   , false);
											addField("LD","PPDisplayLine14"                   , false);
											addField("LE","PPDisplayLine15"                   , false);
											addField("LF","PPDisplayLine16"                   , false);
											addField("D7","PPDisplayTimeout"                   , false);
											addField("DO","PPDisplayOptions"                   , false);
											addField("F5","PPDButtonF5Text"                   , false);
											addField("F6","PPDButtonF6Text"                   , false);
											addField("F7","PPDButtonF7Text"                   , false);
											addField("F8","PPDButtonF8Text"                   , false);
											addField("BO","PPButtonOptions"                   , false);
											addField("IT","ItemDescription"                   , false);
											addField("IO","ItemCode"                   , false);
											addField("OF","OtherFlags"                   , false);
											addField("ER","ElectronicReceipt"                   , false);
											addField("SU","EIGEN_SAF_NUM"                   , false);
											addField("S4","EIGEN_SAF_COUNT"                   , false);
					addField("UM","EIGEN_LAST_SHUTDOWN_METHOD"                   , false);
					addField("T7","TermsAgreeVersion"                   , false);
					addField("T8","TermsAgreeText"                   , false);
					addField("R4","EIGEN_COMPREV_RESPCODE"                   , false);
					addField("P0","TipOptions"                   , false);
					addField("R5","ResponseDetailMsg"                   , false);
					addField("R6","ReferenceDetailMsg"                   , false);
					addField("6E", "CustomerEmail"                   , false);
					addField("6H", "CustomerHostName"                   , false);
					addField("BW", "BrowserType"                   , false);
					addField("S5", "ShippingCountryCode"                   , false);
					addField("S6", "ShippingMethod"                   , false);
					addField("P5", "ProductSKU"                   , false);
					addField("6I", "CustomerIP"                   , false);
					addField("6P", "CustomerPhoneNum"                   , false);
					addField("6T", "CustomerPhoneType"                   , false);
					addField("II", "MiraServIID"                   , false);
					addField("TE", "TenderType"                   , false);
					addField("HE", "HostTermID"                   , false);
					addField("OT", "TipPercentOptions"                   , false);
					addField("D4", "StreetNumber"                   , false);
					addField("BN", "EIGEN_BATTERY_SERIAL_NUM"                   , false);
					addField("IU", "SaleOrderID"                   , false);
					addField("IZ", "ItemDetails"                   , false);
					addField("FD", "ForceDecline"                   , false);
					addField("99", "EIGEN_SVTAPP_REQUEST"                   , false);
					addField("HC", "HostCardType"                   , false);
					addField("GC", "GCTermID"                   , false);
					addField("A4", "CAmountActivates"                   , false);
					addField("N4", "CNumActivates"                   , false);
					addField("OE", "CardEntryOrigin"                   , false);
					addField("RD", "ReDirect_URL"                   , false);
					addField("R7", "RetailerID"                   , false);
					addField("FB", "AccountStatusFallback"                   , false);
					addField("E3", "EIGEN_CAPK_FILE_DATE"                   , false);
					addField("E4", "EIGEN_CAPK_FILE_SIZE"                   , false);
					addField("E5", "EIGEN_CAPK_FILE_CRC"                   , false);
					addField("ZZ", "SSLServerName"                   , false);

			// Every row from here down to UniqueTranID carries the mask flag, except
			// Application_Name.
			addField("UI", "UniqueCardID"                   , true);
			addField("PL", "PINLength"                   , true);
			addField("SZ", "ShippingZIP"                   , true);
			addField("S7", "ShippingAmount"                   , true);
			addField("D5", "DutyAmount"                   , true);
			addField("D6", "DiscountAmount"                   , true);
			addField("D8", "OrderDate"                   , true);
			addField("N1", "FirstName"                   , true);
			addField("N2", "MiddleName"                   , true);
			addField("N3", "LastName"                   , true);
			addField("5N", "SIN"                   , true);
			addField("PR", "Application_Name"                   , false);
			addField("PE", "PercentageRate"                   , true);
			addField("GR", "GenericResponse"                   , true);
			addField("5P", "StreetPrefix"                   , true);
			addField("5A", "StreetName"                   , true);
			addField("5T", "StreetType"                   , true);
			addField("5S", "StreetSuffix"                   , true);
			addField("4N", "AptNumber"                   , true);
			addField("R8", "RuralRoute"                   , true);
			addField("J0", "EIGEN_ORG_JOURNEY_TRANSHANDLE"                   , true);
			addField("SK", "SecondTrackEToken"                   , true);
			addField("2E", "SecondEntryMethod"                   , true);
			addField("C6", "CreditSurchargeAmount"                   , true);
			addField("R9", "EIGEN_REVERSAL_TRIES"                   , true);
			addField("US", "PinPadStatus"                   , true);
			addField("BI", "EmployeeBadgeID"                   , true);
			addField("6N", "CustomerNumber"                   , true);
			addField("ME", "MemberNumber"                   , true);
			addField("LI", "VolleyLocationID"                   , true);
			addField("B9", "BINName"                   , true);
			addField("U9", "EIGEN_USE_PINPAD"                   , true);
			addField("6R", "SurveyData"                   , true);
			addField("T5", "SAFedTranHandle"                   , true);
			addField("UT", "UniqueTranID"                   , true);

		addField("DF", "Deferred"                   , false);
		addField("IM", "Installments"                   , false);
		addField("EE", "Batch_Number"                   , false);
											addField("T6", "TransmissionNumber"                   , false);
											addField("E6", "CTLSMagEMVData"                   , false);
											addField("AO", "ApplicationTransactionCounter"               , false);
											addField("M1", "Custom_PP_Message"               , false);
											addField("M7", "MaskedPanTag57"               , false);
											addField("M8", "MaskedPanTag5A"               , false);
											addField("E7", "ExpiryDateTag57"               , false);
											addField("E8", "ExpiryDateTag5F24"               , false);
											addField("U8", "AuthRespCode"               , false);
											addField("U5","ApplicationUsageControl"               , false);
											addField("NR","ReceiptAppName"               , false);
											addField("LR","ReceiptAppLabel"               , false);
											addField("UC","UseCompSeq"               , false);
											addField("C7","CardStatus"               , false);
											addField("AG","AbortFlag"               , false);
											addField("MU","MemoryUsage"               , false);
											addField("P7", "PPEntryOptions"               , false);
											addField("P1", "PPEntryFieldID"               , false);
											addField("I9", "CardIndicator"               , false);
											addField("P8", "PrepaidCard"               , false);
											addField("AH", "AuthMode"               , false);
											addField("UG", "UsageCode"               , false);
											// Several codes share the long name N/A, and each
											// repeat replaces the previous one in the long-name
											// lookup. "N/A" therefore resolves to the last of
											// them, NE.
											addField("EP", "N/A"               , false);
											addField("VL", "PPVolumeLevel"               , false);
											addField("N5", "EIGEN_SAF_NODEID"               , false);
											addField("QK", "QuasiCash"               , false);
											addField("MO", "MobileIndicator"               , false);
											addField("DS", "EIGEN_PUBLICKEYSIGNATURE"               , false);
											addField("UV", "PPDoSurveys"               , false);
											addField("EG", "CTLSMagEnabledCards"               , false);
											addField("E9", "EReceiptPhoneNum"               , false);
											addField("RW", "PrintMerchReceipt"               , false);
											addField("CW", "PrintCustReceipt"               , false);
											addField("P3", "PPPromptEReceipt"               , false);
											addField("KR", "PPSkipDisplayResults"               , false);
											addField("S8", "ShippingAddressLine1"               , false);
											addField("S9", "ShippingAddressLine2"               , false);
											addField("5F", "ShippingFirstName"               , false);
											addField("5L", "ShippingLastName"               , false);
											addField("59", "ShippingPhoneNum"               , false);
											addField("5E", "ShippingEmail"               , false);
											addField("5M", "ShippingMessage"               , false);
											addField("5C", "ShippingComments"               , false);
											addField("5I", "ShippingID"               , false);
											addField("56", "ShippingCode"               , false);
											addField("4C", "ReqActionCode"                   , false);
											addField("4T", "AltTaxRate"                   , false);
											// AuthRespCode was first registered under U8. This row
											// re-points that long name to 4R, so
											// SetTField("AuthRespCode", ...) writes 4R, while U8
											// stays reachable only by its code.
											addField("4R", "AuthRespCode"                   , false);
											addField("64", "CINResponse"                   , false);
											addField("8I", "BillingInfo"                   , false);
											addField("6Y", "CustomerType"                   , false);
											addField("1I", "ItemIndicator"                   , false);
											addField("9N", "PartNumber"                   , false);
											addField("41", "NetAmount"                   , false);
											addField("1R", "OrderItemRepeat"                   , false);
											addField("PD", "PaymentMethod"                   , false);
											addField("PT", "PaymentType"                   , false);
											addField("TZ", "TimeZone"                   , false);
											addField("6F", "CustomerFlag"                   , false);
											addField("P4", "ProductDeliveryCode"                   , false);
											addField("DN", "DivisionNumber"                   , false);
											addField("61", "ClientID"                   , false);
											addField("KS", "SSLKeyID"                   , false);
											addField("44","AccountAge"                   , false);
											addField("42","TotalAmount"                   , false);
											addField("U1","UserData1"                   , false);
											addField("X5","TranScore"                   , false);
											addField("67","CategoryFlag"                   , false);
											addField("HI","HostTranID"                   , false);
											addField("46","ReportCode"                   , false);
											addField("45","ResponseStatusCode"                   , false);
											addField("4U","ResponseUse"                   , false);
											addField("HR","HostRequestID"                   , false);
											addField("4D","ResponseDate"                   , false);
											addField("5D", "SecurityResponseData"                   , false);
											addField("4S", "AuthStatus"                 , false);
											addField("EH", "N/A"               , false);
											addField("1V", "N/A"               , false);
											addField("2V", "N/A"               , false);
											addField("3V", "N/A"               , false);
											addField("7V", "N/A"               , false);
											addField("4P", "Receipt_PAN"               , false);
											addField("YD", "CryptographicData"               , false);
											addField("XT", "CTLSCapableCardType"               , false);
											addField("1O", "IssuerCountryCode"               , false);
											addField("2O", "TransCode2"               , false);
											addField("5O", "ShippingOccasion"               , false);
											addField("63", "CountryCodeAlpha3"               , false);
											addField("7N", "PPAltSerialNum"               , false);
											addField("U7", "USCommonDebit"               , false);
											addField("H7", "HeaderDateTime"               , false);
											addField("VS", "VerifySerialNum"               , false);
											addField("WS", "ValidSerialNum"               , false);
											addField("81", "ControlNumberLine1"               , false);
											addField("82", "ControlNumberLine2"               , false);
											addField("NE", "N/A"               , false);
											addField("16","CustomerID1"      ,true);
											addField("26","CustomerID2"      ,true);
											// These two fields carry a redirect target in replies;
											// process reads them by long name to decide whether to
											// resend elsewhere.
											addField("2F","MiraServListenHostName"      ,false);
											addField("2G","MiraServListenPort"      ,false);

		// Init(false) starts the first message without resetting hosts and without logging its own
		// field assignments.
		Init(false);
		logger.log("New RalroZa:" + logger.GetVersion());
	}

	/**
	 * Treats codes 32 through 125 as printable, so '~' (126), DEL and every control or non-ASCII
	 * character gets escaped by encodeString.
	 */
	private boolean isprint(char c) {
		int x = c;
		if (x < 32) return false;
		if (x > 125) return false;
		return true;
	}
	/**
	 * Escapes characters that would break the comma-separated line. Anything outside the printable
	 * range, and also ',' and '%', becomes '%' followed by its code in lowercase hex with at least
	 * two digits, so "1,5%" becomes "1%2c5%25" and a newline becomes "%0a".
	 */
	private String encodeString(String inputStr) {
		StringBuffer outString = new StringBuffer(inputStr.length());

		for (int x=0; x<inputStr.length(); x++) {
			char c = inputStr.charAt(x);
			if (!isprint(c) || c == ',' || c=='%') {
				outString.append(String.format("%%%02x",(int)c));
			} else {
				outString.append(c);
			}
		}
		return outString.toString();
	}

	/**
	 * Reverses encodeString by reading exactly two hex digits after each '%' and stepping past
	 * them, so "1%2c5%25" turns back into "1,5%". A '%' that is not followed by two hex digits
	 * makes substring or parseInt throw.
	 */
	private String decodeString(String inputStr) {
		StringBuffer outString = new StringBuffer(inputStr.length());

		for (int x=0; x<inputStr.length(); x++) {
			char c = inputStr.charAt(x);
			if (c=='%') {
				String hexValue = inputStr.substring(x+1,x+1+2);
				int decimal = Integer.parseInt(hexValue,16); // the 16 tells hexstring we're grabbing base 16 numbers (hex)
				outString.append((char)decimal);
				x+=2;
			} else {
				outString.append(c);
			}
		}
		return outString.toString();
	}

	/**
	 * Stores one value in encoded form and logs it; when logMessage is false, logging is switched
	 * off for the call. Five pseudo-names are handled before the table lookup: HOSTTIMEOUT,
	 * HOSTNAME, HOSTNAME2, HOSTPORT and HOSTPORT2 change connection settings and return without
	 * storing anything, and a non-numeric timeout or port throws NumberFormatException.
	 */
	private void SetTField (String FieldName, String FieldValue,boolean logMessage) {
		boolean currentlyLogging = logger.isLog;
		logger.isLog = logMessage & logger.isLog;
		// Encoding happens before the pseudo-name checks, so the host name and numbers below are
		// seen in encoded form; digits and ordinary host-name characters pass through unchanged.
		FieldValue = encodeString(FieldValue);
		logger.log("SetTField called");
		boolean maskData = false;
		if (FieldName.toUpperCase().equals("HOSTTIMEOUT")) {
			logger.log("SetTField: HOSTTIMEOUT:" + FieldValue);
			responseTimeout = Integer.parseInt(FieldValue);
			return;
		}

		if (FieldName.toUpperCase().equals("HOSTNAME")) {
			logger.log("SetTField: HOSTNAME:" + FieldValue);
			host1 = FieldValue;
			return;
		}
		if (FieldName.toUpperCase().equals("HOSTNAME2")) {
			logger.log("SetTField: HOSTNAME:" + FieldValue);
			host2 = FieldValue;
			return;
		}
		if (FieldName.toUpperCase().equals("HOSTPORT")) {
			logger.log("SetTField: HOSTPORT:" + FieldValue);
			port1 = Integer.parseInt(FieldValue);
			return;
		}
		if (FieldName.toUpperCase().equals("HOSTPORT2")) {
			logger.log("SetTField: HOSTPORT:" + FieldValue);
			port2 = Integer.parseInt(FieldValue);
			return;
		}

		String ShortFieldName;
		// A two-character name is stored exactly as passed, even if it is not in the table and
		// with its case kept, so "rc" and "RC" are separate keys. Only the mask flag is looked up,
		// and a code missing from the table is logged unmasked.
		if (FieldName.length() == 2) {
			if (ShortToFieldMapping.containsKey(FieldName.toUpperCase())) {
				maskData= ShortToFieldMapping.get(FieldName.toUpperCase()).MaskData;
			}
			ShortFieldName = FieldName;
		} else {
			// Longer names must be known long names in any letter case; an unknown one is logged
			// and nothing is stored.
			if (!FieldToShortMapping.containsKey(FieldName.toUpperCase())) {
				logger.log("SetTField: " + FieldName + " is not a valid field name");
				logger.isLog = currentlyLogging;
				return;
			}
			maskData = FieldToShortMapping.get(FieldName.toUpperCase()).MaskData;
			ShortFieldName = FieldToShortMapping.get(FieldName.toUpperCase()).ShortFieldName;
		}
		// Hashtable.put replaces any existing value for the code, so setting a field twice keeps
		// the last value.
		Tfield.put (ShortFieldName,FieldValue);
		// The log shows one X per encoded character; for example, a 16-digit Pan is logged as
		// sixteen X's.
		if (maskData) {
			logger.log("SetTField: Setting " + FieldName + " To " + MaskData(FieldValue));
		} else  {
			logger.log("SetTField: Setting " + FieldName + " To " + FieldValue);
		}
		// The saved logging flag is put back after a table field has been stored or rejected.
		logger.isLog = currentlyLogging;
	}
	/**
	 * Public entry that always asks for logging; the logger's own flag still decides whether
	 * anything is written.
	 */
	public void SetTField(String FieldName, String FieldValue){
		SetTField(FieldName,FieldValue,true);
	}
	/**
	 * Returns one X per character, so "4111" becomes "XXXX" and only the length of the hidden
	 * value shows in logs.
	 */
	private String MaskData (String in) {
		String tmp = new String();
		for (int c=0; c<in.length(); c++) {
			tmp+="X";
		}
		return tmp;
	}
	/**
	 * Resolves the name the way SetTField does and returns the decoded value. It returns an empty
	 * string when the long name is unknown or the field is unset, so an unset field cannot be told
	 * apart from one set to empty. Two-character names are looked up exactly as passed, so their
	 * case must match what was stored; all table codes are upper-case.
	 */
	private String GetTField(String FieldName,boolean logMessage) {
		boolean currentlyLogging = logger.isLog;
		logger.isLog = logMessage & logger.isLog;
		String ShortFieldName;
		String returnValue;
		if (FieldName.length() == 2) {
			ShortFieldName = FieldName;
		} else {
			if (!FieldToShortMapping.containsKey(FieldName.toUpperCase())) {
				logger.log("GetTField: " + FieldName + " is not a valid field name");
				logger.isLog = currentlyLogging;
				return "";
			}
			ShortFieldName = FieldToShortMapping.get(FieldName.toUpperCase()).ShortFieldName;
		}

		if (Tfield.containsKey(ShortFieldName))
			returnValue = decodeString(Tfield.get(ShortFieldName));
		else
			returnValue = "";
		logger.isLog = currentlyLogging;
		return returnValue;
	}
	/**
	 * Public lookup with logging allowed; for unknown or unset fields it returns an empty string
	 * rather than throwing.
	 */
	public String GetTField(String FieldName)  throws RalroZaException {
		return (GetTField(FieldName,true));
	}

	/**
	 * Starts a new message: the table is replaced, MessageType is set to Q, MsgID to 1, and ID to
	 * 16 random characters from the 62 letters and digits below. With isExternal true it also
	 * restores the configured hosts and ports, undoing SetTField overrides and redirects. Internal
	 * callers pass false, so a redirect target survives into Confirm and Reverse, and these steps
	 * are not logged.
	 */
	private void Init (boolean isExternal) {
		boolean currentlyLogging = logger.isLog;
		logger.isLog = isExternal & logger.isLog;
	    logger.log("Init called");
		if (isExternal) {
			logger.log("reset hosts");
			host1=configHost1;
			host2=configHost2;
			port1=configPort1;
			port2=configPort2;
		}
	 	// The table is replaced rather than cleared, so a clone taken earlier by process is not
	 	// affected.
	 	Tfield = new  Hashtable<String, String>();
	 	SetTField("MessageType","Q",false);
		SetTField("MsgID","1",false);

		String alphabet="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		// A fresh Random on each call; with 62 choices for each of 16 positions there are 62^16
		// possible IDs.
		Random rnd = new Random();
		String ID = "";
		for (int i=0; i<16; i++) {
			ID+=alphabet.charAt(rnd.nextInt(alphabet.length()));
		}
		SetTField("ID", ID,false);

		logger.isLog = currentlyLogging;
		// Runs after every new message, including the ones started internally by Confirm and
		// Reverse.
		logger.CheckRollLog();
   }

   /**
    * Closes any open connection before starting a new message, so the next Process opens a fresh
    * socket to the configured primary host. A failure to close is ignored because the reference is
    * dropped either way.
    */
   public void Init() throws RalroZaException {
	   // close and clear connection on new init calls
	   if (sock != null) {
		   try {
			   sock.close();
		   } catch (IOException e) {
			   // keep compiler happy with nothing to do
		   }
	   }
	   sock=null;
	   Init(true);
   }

	/**
	 * Serializes the table as code+value pairs joined by commas; for example, MT=Q and MI=1 give
	 * "MTQ,MI1" or "MI1,MTQ". Hashtable enumeration order is unspecified, so the field order on
	 * the wire can differ between runs. Values are already encoded, so no further escaping is
	 * needed here.
	 */
	private String buildRequest() {
		Enumeration<String> e;
		String urlString = "";
		// The logger's version is appended to VO, joined by '|' when VO already holds a value, so
		// "abc" becomes "abc|" followed by the version. Because VO is always set here, the table
		// is never empty, and the trailing-comma check below always has a character to look at.
		String VO = GetTField("VO",false);
		if (VO.equals(""))
			SetTField ("VO",logger.GetVersion(),false);
		else
			SetTField ("VO",VO + "|" + logger.GetVersion(),false);

		for (e=Tfield.keys(); e.hasMoreElements();) {
			String key = e.nextElement();
			String value = Tfield.get(key);
			urlString += key + value + ",";
		}
		if (urlString.substring(urlString.length()-1,urlString.length()).equals(","))
			urlString = urlString.substring(0,urlString.length()-1);
		return urlString;
	}

	/**
	 * Merges a reply line into the current table. Each comma-separated piece is split into a
	 * two-character code and the rest as value, so "RC000,AC123456" sets RC to "000" and AC to
	 * "123456", and fields absent from the reply keep their request values. A reply of two
	 * characters or fewer is ignored, and a piece shorter than two characters makes substring
	 * throw.
	 */
	private void ProcessResponse(String response) {
		String [] Values = response.split(",");

		if (response.length()>2) {
			for (int counter=0; counter < Values.length; counter++) {
				String VarName = Values[counter].substring(0,2);
				String VarValue = Values[counter].substring(2);
				// Decoding first and letting SetTField re-encode keeps every table value in the
				// same encoded form. Logging is off here because process has already logged the
				// whole reply in masked form.
				SetTField(VarName, decodeString(VarValue),false);
			}
		}
	}

	/**
	 * Reuses the current socket when it reports itself connected. Otherwise it tries host1/port1
	 * and, on any failure, host2/port2 with a new socket. Only a fallback failure reaches the
	 * caller, as a RalroZaException whose message names the kind of failure; the primary failure
	 * is only logged. With identical pairs, as in the defaults, the same address is simply tried
	 * twice.
	 */
	private void connect () throws RalroZaException {
		if (sock != null) {
			if (sock.isConnected())
				return;
			else
				logger.log("Sock IS NOT CONNECTED");
		} else {
			logger.log("Sock Is NULL");
		}

		sock = new Socket();
		try {
			logger.log("Attempting to connect to " + host1 + ": "+ port1);
			sock.connect(new InetSocketAddress(host1, port1),socketConnectTimeout);
			return;
		} catch (Exception e) {
			logger.log(host1 + ": " + port1 + " failed:" + e.getMessage());
		}
		try {
			// A new Socket is made for the fallback because a Socket whose connect attempt failed
			// has been closed and cannot be connected again.
			sock = new Socket();
			logger.log("Attempting to connect to " + host2 + ": "+ port2);
			sock.connect(new InetSocketAddress(host2, port2),socketConnectTimeout);
		} catch (UnknownHostException e) {
			logger.log(host2 + ": " + port2 + " failed");
			logger.log("Unable to connect to miraserv(a):" + e.getMessage());
			throw new RalroZaException("Cannot connect to MiraServ (UnknownHostException).");
		} catch (SocketTimeoutException e) {
			logger.log(host2 + ": " + port2 + " failed");
			logger.log("Unable to connect to miraserv(b):" + e.getMessage());
			throw new RalroZaException("Cannot connect to MiraServ (SocketTimeoutException).");
		} catch (IOException e) {
			logger.log(host2 + ": " + port2 + " failed");
			logger.log("Unable to connect to miraserv(c):" + e.getMessage());
			throw new RalroZaException("Cannot connect to MiraServ (IOException).");
		}
	}

	/**
	 * Rebuilds a comma-separated line with the values of masked fields replaced by X's, looking
	 * codes up in upper case, so "PA4111,MTQ" is logged as "PAXXXX,MTQ". It is used for both
	 * requests and replies and expects every piece to be at least two characters long. When given
	 * the request, the trailing carriage return is part of the last value.
	 */
	private String maskRequest (String request) {
		String tmp[] = request.split(",");
		String retValue = new String();
		for (int counter=0; counter<tmp.length; counter++) {
			if (!retValue.equals(""))
				retValue+=",";
			String FieldName = tmp[counter].substring(0,2);
			String FieldValue = tmp[counter].substring(2);
			if (ShortToFieldMapping.containsKey(FieldName.toUpperCase()) && ShortToFieldMapping.get(FieldName.toUpperCase()).MaskData) {
				FieldValue = MaskData(FieldValue);
			}
			retValue+=FieldName + FieldValue;
		}
		return retValue;
	}

	/**
	 * Sends the current table as one line ending in a carriage return. With release true it then
	 * waits for one reply line, merges it into the table, and follows a redirect if the reply asks
	 * for one. With release false it returns right after sending, which is how Confirm and Reverse
	 * send messages without reading a reply.
	 */
	private boolean process(boolean release) throws RalroZaException {
		try {
			didResponseTimeout = false;
			// A shallow clone is enough because String values are immutable. Taking it before
			// buildRequest means a resend after a redirect does not repeat the VO version suffix
			// added for this attempt.
			Hashtable<String, String> TFieldCopy = (Hashtable<String, String>) Tfield.clone();

			String request = buildRequest() + "\r";
			if (request == null) return false;

			// connect either returns with a connected socket or throws, so sock is usable below.
			connect();

			OutputStream out = sock.getOutputStream();
			// The PrintWriter is flushed at once so the request leaves immediately; it is not
			// closed, because closing it would close the socket stream and with it the socket.
			PrintWriter pout = new PrintWriter(out);

			pout.print(request);
			pout.flush();

			// The masked copy is only for the log; the request on the wire was sent unmasked.
			String maskedRequest = maskRequest(request);

			logger.log("Version:" + logger.GetVersion());
			logger.log("HostTimeout:" + new Long(responseTimeout).toString());
			logger.log("Request:" + maskedRequest);
			if (!release) {
				return true;
			} else {
				InputStream in = sock.getInputStream();
				BufferedReader bin = new BufferedReader(new InputStreamReader(in));

				// Reads one character at a time so the loop stops exactly at the carriage return.
				// ready() is polled with roughly 1 ms sleeps in between, so the timeout is still
				// checked while no data arrives.
				char[] inputChar = new char[1];

				// The timeout counts from the start of the read, after the request has gone out.
				// With the 180000 ms default, it fires when no data is ready more than three
				// minutes after that point.
				long startts = new Date().getTime();
				long curTime;
				StringBuffer response = new StringBuffer("");

				do {
					if (!bin.ready()) {
						try {
							curTime = new Date().getTime();
							// Response_Code is set to 703 first so that the reversal sent by
							// Reverse carries it. didResponseTimeout is set only after Reverse
							// returns, because ConfirmReverse does nothing while that flag is
							// true; once set, a later Confirm or Reverse from the caller is a
							// no-op. By then Reverse has replaced the table with the reversal
							// message and closed the socket.
							if (curTime-startts > responseTimeout) {
								logger.log("Response Timeout - auto issueing reversal");
								logger.log("Number characters read:" + new Integer(response.length()).toString());

								SetTField("Response_Code","703",false);
								Reverse();
								didResponseTimeout = true;
								throw new RalroZaException("Response Timeout");
							}
							Thread.sleep(1);
						} catch (InterruptedException e) {
							// keep compiler happy with nothing to do
						}
					}else {
						// Reads into a one-element array so that the last character read can be
						// tested in the loop condition.
						bin.read(inputChar, 0, 1);
						response.append(inputChar[0]);
					}
				} while (inputChar[0] != '\r');
				//strip off \r
				response.deleteCharAt(response.length()-1);
				String responseString = response.toString();
				String maskedResponse = maskRequest(responseString);
				logger.log("Response: " + maskedResponse);

				ProcessResponse(responseString);

				// A reply counts as a redirect only when it carries both a listen host and a
				// listen port and its Response_Code is 703; anything else is a normal result.
				String redirectHost = GetTField("MiraServListenHostName",false);
				String redirectPort = GetTField("MiraServListenPort",false);
				String responseCode = GetTField("Response_Code",false);

				if (redirectHost.equals("") || redirectPort.equals("") ||  !responseCode.equals("703")) {
					// After a reply to transaction code 60 the socket is closed, so the next call
					// reconnects. After any other normal reply the socket is left open for connect
					// to reuse.
					if (GetTField("TC",false).equals("60")) {
						logger.log("TC60: Closing Socket");
						try {
							logger.log("ConfirmReverse: Closing Socket");
							sock.close();
						} catch (IOException e) {
							// keep compiler happy with nothing to do
						}
						sock = null;
					}
					return true;
				} else {
					// A redirect to the address just used is refused, because following it would
					// resend the same request to the same place.
					if (redirectHost.equals(host1) && Integer.parseInt(redirectPort) == port1) {
						logger.log("Redirect to self loop - throw exception");
						throw new RalroZaException("Invalid redirect");
					}
					// Primary and fallback both point at the redirect target, so the resend, and
					// later calls until the public Init restores the configured pairs, go there.
					host1 = redirectHost;
					port1 = Integer.parseInt(redirectPort);
					host2 = host1;
					port2 = port1;

					try {
						logger.log("Redirect response - Closing Socket");
						sock.close();
					} catch (IOException e) {
						// keep compiler happy with nothing to do
					}
					sock = null;

					// restor the tfield for rediect
					Tfield = TFieldCopy;

					logger.log("Redirect Response:" + redirectHost + ":" + redirectPort);
					// The table now holds the snapshot taken before this attempt, without reply
					// fields such as the redirect pair and the 703 code. The recursive call
					// therefore resends the caller's original fields and judges the next reply on
					// its own; each further redirect adds one level of recursion.
					return process(release);
				}
			}
		} catch (ConnectException e) {
			// could not connect to server
			sock = null;
			// ConnectException is caught before IOException because it is a subclass. Both paths
			// drop the socket reference so the next call reconnects, and both wrap the message in
			// a RalroZaException.
			throw new RalroZaException("Error: Connecting\n" + e.getMessage());
		} catch (IOException e) {
			// unable to send or receive from host server
			sock = null;
			throw new RalroZaException("Error: IO Exception\n"+ e.getMessage());
		}
	}

	/**
	 * Public send-and-receive. Failures arrive as RalroZaException, including a read timeout,
	 * after which the reversal has already been sent.
	 */
	public boolean Process() throws RalroZaException {
		logger.log("Process() called:");
		return process(true);
	}

	/**
	 * Same as Process, but a RalroZaException is reported by appending its message to the given
	 * builder and returning false, so the caller must check the return value. Unchecked
	 * exceptions, such as NumberFormatException from a non-numeric redirect port, still propagate.
	 */
	public boolean ProcessNoExceptions(StringBuilder ExceptionText) {
		try {
			return process(true);
		} catch (RalroZaException e) {
			ExceptionText.append(e.getMessage());
			return false;
		}
	}

	/**
	 * Sends a follow-up of the given message type carrying the saved StationID, TranHandle, ID
	 * and, when non-empty, Response_Code, then closes the connection without reading a reply.
	 * Init(false) clears every other field but keeps the current hosts, so a follow-up after a
	 * redirect goes to the redirect target. Afterwards the table holds only this follow-up, so
	 * reply fields must be read before Confirm or Reverse is called.
	 */
	private void ConfirmReverse (String MessageType) throws RalroZaException {
		if (didResponseTimeout) {
			logger.log("skip ConfirmReverse: " + MessageType);
			return;
		}

		String StationID = GetTField("StationID",false);
		String TranHandle = GetTField("TranHandle",false);
		String ResponseCode = GetTField("Response_Code",false);
		// The saved ID replaces the random one that Init generates, so the follow-up carries the
		// same ID as the original request.
		String ID = GetTField("ID",false);
		Init(false);
		SetTField("MessageType",MessageType,false);
		SetTField("TranHandle",TranHandle,false);
		SetTField("StationID",StationID,false);
		SetTField("ID",ID,false);
		if (ResponseCode.length()>0)
			SetTField("Response_Code", ResponseCode,false);
		try {
			// process(false) returns right after sending, so the socket can be closed at once; the
			// finally block drops the reference even when sending throws.
			process(false);
			logger.log("ConfirmReverse: Closing Socket");
			sock.close();
		} catch (IOException e) {
			throw new RalroZaException("Error: IO Exception\n"+ e.getMessage());
		} finally {
			sock=null;
		}
	}

	/**
	 * Sends message type C for the last transaction; it is skipped after a read timeout, because a
	 * reversal has already been sent.
	 */
	public void Confirm() throws RalroZaException, IOException {
		logger.log("Confirm Transaction Called");
		ConfirmReverse("C");
	}

	/**
	 * Sends message type V. process also calls this itself when a reply times out, after setting
	 * Response_Code to 703.
	 */
	public void Reverse() throws RalroZaException {
		logger.log("Reverse Transaction Called");
		ConfirmReverse("V");
	}

	/**
	 * Command-line driver. Each name=value argument sets a field, split at the first '=', so
	 * "DE=a=b" sets Tran_Desc to "a=b" and "DE=" sets it to empty. After Process, each argument
	 * without '=' is printed as name=value from the reply, and then Confirm is sent. A
	 * RalroZaException prints its message and exits with status 1.
	 */
	public static void main(String[] args) throws IOException {
		try {
			RalroZa_2 mira = new RalroZa_2();
			// Init regenerates the ID and reloads the configured hosts, which on a new instance
			// equal those already in place.
			mira.Init();
			for (int counter=0; counter<args.length; counter++) {
				String [] VarPair = args[counter].split("=",2);
				if (VarPair.length==2)
					mira.SetTField(VarPair[0], VarPair[1]);
			}
			mira.Process();
			for (int counter=0; counter<args.length; counter++) {
				if (!args[counter].contains("="))
					System.out.println(args[counter] + "=" + mira.GetTField(args[counter]));
			}
			mira.Confirm();
		} catch (RalroZaException e) {
			System.out.println(e.getMessage());
			System.exit(1);
		}
	}
} // end of class
