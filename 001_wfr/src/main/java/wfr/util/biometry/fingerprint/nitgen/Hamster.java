package wfr.util.biometry.fingerprint.nitgen;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Union;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import unnamed.a;

import wfr.util.biometry.Driver;

public class Hamster extends Driver{
	private String lastFIRText = "";
	private String lastFIRImage = "";
	public String getLastFIRImage() {
		return "";
	}

	public boolean capture(int s, int timeout) throws BiometricDriverError {
		int hBSP = 0;
		Native.setProtected(true);
		
		IntByReference refh_BSP = new IntByReference();
		NBioBSP.INSTANCE.NBioAPI_Init(refh_BSP);
		hBSP = refh_BSP.getValue();
		if(timeout == 0) timeout = -1;
		try{
			int result = NBioBSP.NBioAPIERROR_NONE;
			if((result = NBioBSP.INSTANCE.NBioAPI_OpenDevice(hBSP, NBioBSP.NBioAPI_DEVICE_ID_AUTO_DETECT)) != NBioBSP.NBioAPIERROR_NONE){
				throw new BiometricDriverError(a.a(""));
			}
			try{				
				int hFIR = 0;
				NBioBSP.NBioAPI_WINDOW_OPTION winOption = new NBioBSP.NBioAPI_WINDOW_OPTION();
				try{
					IntByReference refh_FIR = new IntByReference();
					NBioBSP.NBioAPI_CALLBACK_INFO_0 callbackinfo = new NBioBSP.NBioAPI_CALLBACK_INFO_0();
					callbackinfo.UserCallBackParam = null;
					callbackinfo.CallBackType = 0;
					callbackinfo.CallBackFunction = new NBioBSP.NBioAPI_WINDOW_CALLBACK_0(){
						public int callback(NBioBSP.NBioAPI_WINDOW_CALLBACK_PARAM_0 pWinCBParam,
								Pointer pUserParam){
							lastFIRImage = pWinCBParam.lpImageBuf;
							return 0;
						}
					};
					winOption.CaptureCallBackInfo = callbackinfo;
					// Capture purpose: 6 by default, 3 when s is 1
					short nCapFlag = NBioBSP.NBioAPI_FIR_PURPOSE_AUDIT;
					if(s == 1) nCapFlag = NBioBSP.NBioAPI_FIR_PURPOSE_ENROLL;
					IntByReference hNITGENFIR = new IntByReference();
					if((result = NBioBSP.INSTANCE.NBioAPI_Capture(hBSP, nCapFlag, refh_FIR, timeout, hNITGENFIR, winOption)) != NBioBSP.NBioAPIERROR_NONE){
						throw new BiometricDriverError(a.a("").concat(String.valueOf(result)).concat(a.a("")));
					}

					hFIR = refh_FIR.getValue();
					
					NBioBSP.NBioAPI_FIR_TEXTENCODE textFIR = new NBioBSP.NBioAPI_FIR_TEXTENCODE();
					NBioBSP.INSTANCE.NBioAPI_GetTextFIRFromHandle(hBSP, hFIR, textFIR, false);
					lastFIRText = textFIR.TextFIR;
				}finally{
					NBioBSP.INSTANCE.NBioAPI_FreeFIRHandle(hBSP, hFIR);
				}
			}finally{
				if((result = NBioBSP.INSTANCE.NBioAPI_CloseDevice(hBSP, NBioBSP.NBioAPI_DEVICE_ID_AUTO_DETECT)) != NBioBSP.NBioAPIERROR_NONE){
					throw new BiometricDriverError(a.a(""));
				}
			}
		}finally{
			NBioBSP.INSTANCE.NBioAPI_Terminate(hBSP);
		}
		return true;
	}

	public String getLastFIRText() {
		return this.lastFIRText;
	}
	
	
	private interface NBioBSP extends Library{
		public NBioBSP INSTANCE = Native.loadLibrary((Platform.isWindows() ? a.a("") : a.a("")), NBioBSP.class);

		public static final int NBioAPI_TRUE = 1; // Boolean "TRUE" value
		public static final int NBioAPI_FALSE = 0; // Boolean "FALSE" value

		public static final int NBioAPIERROR_BASE_GENERAL = 0x0000;
		public static final int NBioAPIERROR_BASE_DEVICE = 0x0100;
		public static final int NBioAPIERROR_BASE_NSEARCH = 0x0300;

		public static final int NBioAPIERROR_NONE = 0x0000; // No error
		public static final int NBioAPIERROR_INVALID_HANDLE = 0x0001; // Invalid handle
		public static final int NBioAPIERROR_INVALID_POINTER = 0x0002;
		public static final int NBioAPIERROR_INVALID_TYPE = 0x0003; // Invalid type
		public static final int NBioAPIERROR_FUNCTION_FAIL = 0x0004;
		public static final int NBioAPIERROR_STRUCTTYPE_NOT_MATCHED = 0x0005; // Structure type does not matched
		public static final int NBioAPIERROR_ALREADY_PROCESSED = 0x0006;
		public static final int NBioAPIERROR_EXTRACTION_OPEN_FAIL = 0x0007;
		public static final int NBioAPIERROR_VERIFICATION_OPEN_FAIL = 0x0008;
		public static final int NBioAPIERROR_DATA_PROCESS_FAIL = 0x0009;
		public static final int NBioAPIERROR_MUST_BE_PROCESSED_DATA = 0x000A; // The mode must be processed data.
		public static final int NBioAPIERROR_INTERNAL_CHECKSUM_FAIL = 0x000B;
		public static final int NBioAPIERROR_ENCRYPTED_DATA_ERROR = 0x000C;
		public static final int NBioAPIERROR_INIT_MAXFINGER = 0x0064;
		public static final int NBioAPIERROR_INIT_SAMPLESPERFINGER = 0x0065;
		public static final int NBioAPIERROR_INIT_ENROLLQUALITY = 0x0066;
		public static final int NBioAPIERROR_INIT_VERIFYQUALITY = 0x0067;
		public static final int NBioAPIERROR_INIT_IDENTIFYQUALITY = 0x0068;
		public static final int NBioAPIERROR_INIT_SECURITYLEVEL = 0x0069;
		public static final int NBioAPIERROR_USER_CANCEL = 0x0201; // User cancel
		public static final int NBioAPIERROR_USER_BACK = 0x0202; // User back
		public static final int NBioAPIERROR_CAPTURE_TIMEOUT = 0x0203; // Capture time out
		public static final int NBioAPIERROR_DEVICE_OPEN_FAIL = 0x0100; // Fail to open device
		public static final int NBioAPIERROR_INVALID_DEVICE_ID = 0x0101; // Invalid device ID
		public static final int NBioAPIERROR_WRONG_DEVICE_ID = 0x0102; // Wrong device ID
		public static final int NBioAPIERROR_DEVICE_ALREADY_OPENED = 0x0103; // Device is already opened.
		public static final int NBioAPIERROR_DEVICE_NOT_OPENED = 0x0104; // Device is not opened
		public static final int NBioAPIERROR_DEVICE_CONTRAST = 0x0106; // Device contrast control error
		public static final int NBioAPIERROR_DEVICE_GAIN = 0x0107;
		public static final int NBioAPIERROR_INIT_MAXCANDIDATE = 0x0301;
		public static final int NBioAPIERROR_NSEARCH_OPEN_FAIL = 0x0302;
		public static final int NBioAPIERROR_NSEARCH_INIT_FAIL = 0x0303;
		public static final int NBioAPIERROR_NSEARCH_MEM_OVERFLOW = 0x0304;
		public static final int NBioAPIERROR_NSEARCH_SAVE_DB = 0x0305;
		public static final int NBioAPIERROR_NSEARCH_LOAD_DB = 0x0306;
		public static final int NBioAPIERROR_NSEARCH_INVALD_TEMPLATE = 0x0307;
		public static final int NBioAPIERROR_NSEARCH_OVER_LIMIT = 0x0308;
		public static final int NBioAPIERROR_NSEARCH_IDENTIFY_FAIL = 0x0309;
		public static final int NBioAPIERROR_NSEARCH_LICENSE_LOAD = 0x030A;
		public static final int NBioAPIERROR_NSEARCH_LICENSE_KEY = 0x030B;
		public static final int NBioAPIERROR_NSEARCH_LICENSE_EXPIRED = 0x030C;
		public static final int NBioAPIERROR_NSEARCH_DUPLICATED_ID = 0x030D;
		public static final int NBioAPI_MAX_DEVICE = 254; // Max number of device

		// ====================================================================
		// Registered device ID
		// --------------------------------------------------------------------

		public static final short NBioAPI_DEVICE_ID_AUTO_DETECT = (short)0xFF; // None specific
		public static final short NBioAPI_DEVICE_ID_NONE = 0x00; // None
		public static final short NBioAPI_DEVICE_ID_FDP02_0 = 0x01; // DEVICE_ID_FDP02_0
		public static final short NBioAPI_DEVICE_ID_FDU01_0 = 0x02; // DEVICE_ID_FDU01_0
		public static final short NBioAPI_DEVICE_ID_OSU02_0 = 0x03; // OSU02_0
		public static final short NBioAPI_DEVICE_ID_FDU11_0 = 0x04; // FDU11_0
		public static final short NBioAPI_DEVICE_ID_FSC01_0 = 0x05; // FSC01_0

		// ====================================================================
		// Device name code (4 byte)
		// --------------------------------------------------------------------
		public static final int NBioAPI_DEVICE_NAME_FDP02 = 1;
		public static final int NBioAPI_DEVICE_NAME_FDU01 = 2;
		public static final int NBioAPIERROR_DEVICE_BRIGHTNESS = 0x0105; // Device brightness error
		public static final int NBioAPIERROR_BASE_UI = 0x0200;
		public static final byte NBioAPI_FIR_FORM_FULLFIR = 3; // Full FIR data structure
		public static final byte NBioAPI_FIR_FORM_HANDLE = 2; // FIR handle, FIR data exists in NBioBSP.
		public static final short NBioAPI_FIR_PURPOSE_VERIFY = 1;
		public static final short NBioAPI_FIR_PURPOSE_IDENTIFY = 2;
		public static final short NBioAPI_FIR_PURPOSE_ENROLL = 3;
		public static final short NBioAPI_FIR_PURPOSE_ENROLL_FOR_IDENTIFICATION_ONLY = 5;
		public static final short NBioAPI_FIR_PURPOSE_AUDIT = 6;
		public static final short NBioAPI_FIR_PURPOSE_UPDATE = 7;
		public static final int NBioAPI_FIR_SECURITY_LEVEL_HIGHEST = 9;
		public static final int NBioAPI_FIR_SECURITY_LEVEL_HIGHER = 8;
		public static final int NBioAPI_FIR_SECURITY_LEVEL_HIGH = 7;
		public static final int NBioAPI_FIR_SECURITY_LEVEL_ABOVE_NORMAL = 6;
		public static final int NBioAPI_FIR_SECURITY_LEVEL_NORMAL = 5;
		final static public int NBioAPI_FIR_SECURITY_LEVEL_BELOW_NORMAL = 4;
		public static final short NBioAPI_FIR_PURPOSE_ENROLL_FOR_VERIFICATION_ONLY = 4;
		public static final int NBioAPI_FIR_SECURITY_LEVEL_LOW = 3;
		public static final int NBioAPI_FIR_SECURITY_LEVEL_LOWER = 2;
		public static final int NBioAPI_FIR_SECURITY_LEVEL_LOWEST = 1;
		public static final byte NBioAPI_FIR_FORM_TEXTENCODE = 4;
		public static final short NBioAPI_WINDOW_STYLE_INVISIBLE = 1; // Do not show user interface.
		public static final short NBioAPI_WINDOW_STYLE_POPUP = 0; // Popup mode
		public static final short NBioAPI_WINDOW_STYLE_CONTINUOUS = 2; // Continuous mode
		public static final int NBioAPI_WINDOW_STYLE_TOPMOST = 0x00020000; //Make TOPMOST style of capturing window
		public static final int NBioAPI_WINDOW_STYLE_NO_FPIMG = 0x00010000; // Not to show FP image.
		public static final int NBioAPI_WINDOW_STYLE_NO_WELCOME = 0x00040000; //Disable welcome image
		public static final int NBioAPI_WINDOW_STYLE_NO_TOPMOST = 0x00080000;

		/**********************************************************************
		NBioAPI_Terminate
			Description
				Is used to terminate BSP operation.
				App shall call this function to close BSP.

			Parameters
				hBSP		- [in] Handle of BSP 

			Return value
				NBioAPI_ERROR.

		 *********************************************************************/
		int NBioAPI_Terminate(int hBSP);

		/**********************************************************************
		NBioAPI_OpenDevice
			Description
				Is used to open a selected device.

			Parameters
				hBSP			- [In] Handle of BSP.
				nDeviceID		- [In] Device ID.

			Return value
				NBioAPI_ERROR.
			 *********************************************************************/
		int NBioAPI_OpenDevice(int hBSP, short nDeviceID);

		/**********************************************************************
		NBioAPI_CloseDevice
			Description
				Is used to close a selected device.

			Parameters
				hBSP			- [In] Handle of BSP.
				nDeviceID		- [In] Device ID.

			Return value
				NBioAPI_ERROR.
			*********************************************************************/
		int NBioAPI_CloseDevice(int hBSP, short nDeviceID);    

		/**********************************************************************
		NBioAPI_GetTextFIRFromHandle
			Description
				Is used to extract TextFIR information from FIR handle.

			Parameters
				hBSP			- [In] Handle of BSP.
				hFIR			- [In] Handle of captured or matched FIR.
				pTextFIR		- [Out]Pointer of TEXTFIR information to be extracted.
				IsWideChar		- [In] Whether the text is extracted as wide characters.

			Return value
				NBioAPI_ERROR.
			*********************************************************************/
		int NBioAPI_GetTextFIRFromHandle(int hBSP, int hFIR, NBioAPI_FIR_TEXTENCODE pTextFIR, boolean IsWideChar);

		/**********************************************************************
		NBioAPI_Init
			Description
				Is used to initialize BSP, and to get BSP Handle.
				App must call this function to get BSP handle first.

			Parameters
				phBSP		- [Out]Pointer of Allocated BSP handle.

			Return value
				NBioAPI_ERROR.

		 *********************************************************************/
		int NBioAPI_Init(IntByReference phBSP);

		/**********************************************************************
		NBioAPI_FreeFIRHandle
			Description
				Is used to remove FIR information of FIR handle from memory.

			Parameters
				hBSP		- [In] Handle of BSP.
				hFIR		- [In] Handle of captured or matched FIR.

			Return value
				NBioAPI_ERROR.
			 *********************************************************************/
		int NBioAPI_FreeFIRHandle(int hBSP, int hFIR);

		int NBioAPI_Capture(int hBSP, short nPurpose, IntByReference phCapturedFIR, int nTimeout, IntByReference phAuditFIR, NBioAPI_WINDOW_OPTION pWindowOption);

		int NBioAPI_NBioBSPToImage(int hBSP, NBioAPI_INPUT_FIR pImage, NBioAPI_EXPORT_AUDIT_DATA pAbstractData);

		int NBioAPI_Enroll(int hBSP, IntByReference phCapturedFIR, IntByReference phEnrolledFIR, NBioAPI_FIR_PAYLOAD pPayload, int nTimeout, IntByReference phAuditData, NBioAPI_WINDOW_OPTION pWindowOption);

		class NBioAPI_IMAGE_DATA extends Structure {
			public int Length;
			public String Data;
		}

		class NBioAPI_AUDIT_DATA extends Structure {
			public int Length;
			public NBioAPI_IMAGE_DATA[] Image = new NBioAPI_IMAGE_DATA[1];
			public byte FingerID;
		}

		class NBioAPI_EXPORT_AUDIT_DATA extends Structure{
			public byte FingerNum;
			public byte SamplesPerFinger;
			public int ImageWidth;
			public int ImageHeight;
			public int Reserved2;
			public int Length;
			public NBioAPI_AUDIT_DATA[] AuditData = new NBioAPI_AUDIT_DATA[1];
		}

		class InputFirUnion extends Union{
			public Pointer FIR;
			public Integer FIRinBSP;
			public NBioAPI_FIR_TEXTENCODE TextFIR;
		}
		class NBioAPI_FIR_PAYLOAD extends Structure{
			public int Length;
			public String Data;
		}
		class NBioAPI_FIR_TEXTENCODE extends Structure {
			public String TextFIR;
			public boolean IsWideChar;
		}

		class NBioAPI_INPUT_FIR extends Structure{
			public byte Form;
			public IntByReference InputFir;
		}

		class NBioAPI_WINDOW_OPTION_2 extends Structure{
			public char[] FPForeColor = new char[3];
			public char[] FPBackColor = new char[3];
			public char[] DisableFingerForEnroll = new char[10];
			public int[] Reserved1 = new int[4];
			public Pointer Reserved2;
		};

		interface NBioAPI_WINDOW_CALLBACK_0 extends StdCallLibrary.StdCallCallback {
			int callback(NBioAPI_WINDOW_CALLBACK_PARAM_0 pWinCBParam, Pointer pUserParam );
		}

		class NBioAPI_CALLBACK_INFO_0 extends Structure{
			public Pointer UserCallBackParam;
			public int CallBackType;
			public NBioAPI_WINDOW_CALLBACK_0 CallBackFunction;
		}

		interface NBioAPI_WINDOW_CALLBACK_1 extends StdCallLibrary.StdCallCallback {
			short callback(NBioAPI_WINDOW_CALLBACK_PARAM_1 pWinCBParam, Pointer pUserParam );
		}

		class NBioAPI_CALLBACK_INFO_1 extends Structure{
			public Pointer UserCallBackParam;
			public int CallBackType;
			public NBioAPI_WINDOW_CALLBACK_1 CallBackFunction;
		}

		class NBioAPI_WINDOW_OPTION extends Structure{
			public int ParentWnd;
			public int WindowStyle;
			public int FingerWnd;
			public NBioAPI_WINDOW_OPTION_2 Option2;
			public int Length;
			public NBioAPI_CALLBACK_INFO_0 CaptureCallBackInfo;
			public String CaptionMsg;
			public NBioAPI_CALLBACK_INFO_1 FinishCallBackInfo;
			public String CancelMsg;
		}

		class NBioAPI_WINDOW_CALLBACK_PARAM_0 extends Structure{
			public int dwQuality;
			public String lpImageBuf;
			public Pointer lpReserved;
		};

		class NBioAPI_WINDOW_CALLBACK_PARAM_1 extends Structure{
			public int dwResult;
			public Pointer lpReserved;
		};
	}
}
