/*
 * Runs a demo-mode overlay for a MIDP game on a Canvas. It waits a set time, takes over the
 * display, asks for a language and then offers activation by SMS, a link to more games or sending
 * the game to a friend. The static menu table ties each menu image to a screen number: keyP
 * changes screen_index and menu_index, and paint draws whatever that pair selects. The constructor
 * must run option() before findOperator(), and run() must be started on its own thread, which
 * polls a timer and SmsSender.result. Text is drawn with a bitmap font and word-wrapped inside a
 * scrollable text box, and small flags are kept in a record store.
 */
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Acts as the Canvas, as the Runnable whose loop decides when the overlay appears, and as the
 * listener for the text boxes and lists it opens.
 */
public class DemoScreen extends Canvas  implements  Runnable, CommandListener {
	TextBox textBox;
	List optionList;
	public static StartGame sg;
	// {индекс картинки, номер экрана (screen_index)}
	private static int menu[][] = {{3, 0},
	 					   		   {3, 0},
   		  					   {3, 1},
   		  					   {5, 2},
   		  					   {0, 2},
   		  					   {6, 3},
   		  					   {3, 4},
   		  					   {4, 4},
   		  					   {6, 4},
   		  					   {6, 5},
   		  					   {6, 6},
   		  					   {0, 0},
   		  					   {4, 7},
   		  					   {0, 0},
   		  					   {4, 8},
   		  					   {6, 8},
   		  					   {6, 9},
   		  					   {6, 10},
   		  					   {3, 11},
   		  					   {0, 11},
   		  					   {6, 12},
   		  					   {6, 13},
   		  					   {3, 14},
   		  					   {0, 0},
   		  					   {0, 0},
   		  					   {0, 0},
   		  					   {6, 14},
   		  					   {3, 0},
   		  					   {3, 15},
   		  					   {3, 15},
   		  					   {0, 0},
   		  					   {6, 16},
   		  					   {15, 17},
	};
	/**
	 * Current screen; it is matched against the second column of the menu table, so only rows
	 * whose second value equals it can be selected.
	 */
	public static int screen_index = 0;
	public Vector vc1;
	/**
	 * Row of the menu table that is highlighted; its first column is the index into img of the
	 * picture paint draws at xy[0], xy[1].
	 */
	private static int menu_index = 0;
	/**
	 * Set in the constructor from the microedition.profiles property; when true, full-screen mode
	 * and platformRequest-based links are skipped.
	 */
	public boolean isMidp1 = true;
	public boolean isFirst = true;
	public boolean isE = false;
	public String Text1;
	public String Text2;
	public String Text3;
	public String wapurl;
	public String wapurldemo;
	public static String Text_Ok;
	public static String Text_Out;
	public static String notSMS;
	public String[] demo_number;
	public String[] demo_code;
	public String[] demo_text;
	public boolean isSMS = false;
	public static boolean isPaint = true;
	public Image[] img;
	public Image[] demo_image;
	/**
	 * Image paths by slot: 0 background, 1 text box, 2 font sheet, 3 to 6 menu pictures, 7 to 10
	 * left and right arrows (active, inactive), 11 yes, 12 no, 13 and 14 scroll arrows, 15 error,
	 * 16 scroll track, 17 next, 18 soft-key exit; both language arrays keep this order.
	 */
	public String img_str_ru[] = {"ru/back.png",
	        					  "text_back.png",
	        					  "font.png",
	        					  "ru/activate.png",
	        					  "ru/moregames.png",
	        					  "ru/send_friend.png",
			 					  "ru/exit.png",
			 					  "left_active.png",
			 					  "left_inactive.png",
			 					  "right_active.png",
			 					  "right_inactive.png",
			 					  "ru/yes.png",
			 					  "ru/no.png",
			 					  "up.png",
			 					  "down.png",
			 					  "ru/error.png",
			 					  "scroll.png",
			 					  "ru/next.png",
			 					  "ru/exit_soft.png",
	        					  };
	public String img_str_en[] = {"en/back.png",
		  						  "text_back.png",
		  						  "font.png",
		  						  "en/activate.png",
		  						  "en/moregames.png",
		  						  "en/send_friend.png",
				 					  "en/exit.png",
				 					  "left_active.png",
				 					  "left_inactive.png",
				 					  "right_active.png",
				 					  "right_inactive.png",
				 					  "en/yes.png",
				 					  "en/no.png",
				 					  "up.png",
				 					  "down.png",
				 					  "en/error.png",
				 					  "scroll.png",
				 					  "en/next.png",
				 					  "en/exit_soft.png",
		  						  };
	/**
	 * Points at one of the two language arrays; the constructor and reinit load img from it, so
	 * the slot numbers above hold for either language.
	 */
	public String img_str[] = null;
	/**
	 * Which demo offer (Demo-Number, Demo-Code, Demo-Text, Demo-Image) screen 4 shows; it wraps to
	 * 0 after demo_max - 1.
	 */
	public int demo_index = 0;
	public int demo_max = 0;
	
	
	public int getW;
	public int getH;
	public String numbet_frend = "";
	/**
	 * Layout read from /demo/xy.txt: 0-1 menu picture, 2-3 text box, 4-5 left arrow, 6-7 right
	 * arrow; they stay 0 if the file is missing.
	 */
	public int xy[] = new int[8];
	
	public static String UrlAction;
	public static String TimeLoad;
	public static String DateEnd;
	public static String CountEnd;
	public static String TimeEnd;
	public static String ActivateEnd;
	public boolean isStartOption;
	static SmsSender smsSender = new SmsSender();
	public static boolean isRepaintPending = false;
	public boolean isRus = false;
	boolean next = false;
	public static String sss = "";
	public static String ssss = "";
	public static String sssss = "";
	public static String ssssss = "";
	/**
	 * Incremented each time run() shows the overlay and forced to 3 when the game is exiting; the
	 * right soft key on screen 0 checks it to choose between returning to the game and the
	 * download offer.
	 */
	public int start_count = 0;
	public boolean left = false;
	public boolean right = false;
	boolean sms_yes_no = false;
	boolean flag_out;
	boolean flag_out_sms;
	static boolean isSMSAction = false;
	static boolean isSMSUnlockAction = false;
	public int count2_5 = 0;
	/**
	 * Milliseconds after time before run() shows the overlay; the constructor sets it to 120000,
	 * so two minutes of play pass between showings.
	 */
	int time_wait = 5000;
	int timeSMS = 20000;
	long time;
	boolean isRun = true;
	boolean isgame = true;
	/**
	 * Guards the one-time setup in run(); back_game clears it, so the next timeout sets the screen
	 * up again.
	 */
	public boolean isDemoShown;
	int counter = 0;
	/**
	 * Displayable that was current before the overlay took over; back_game restores it.
	 */
	public Displayable prev;
	// Ширина символов шрифта (код символа - 47 + 3)
	public String letterWidths = "20274650124403034244444444013434545444454244464444444446444231431333333330230633333323444334554544444446444444464544556446433333343333343333343444345453353";
	/**
	 * dy is the scroll offset asked for by the up and down keys (15 px per press); ddy is the last
	 * offset drawStringln accepted, and dy is put back to it when a step would scroll past the
	 * content.
	 */
	public int ddy = 0;
	public int dy = 0;
	/**
	 * Reset to -1 before every send; SMSSend writes no other value to it.
	 */
	public static int isSMSSend = -1;
	public static String code;
	public static String number;
	public static String PaymentText;
	public static long timeFullSend;
	public static boolean isFullSend = false;
	int idx1;
	/**
	 * Records parsed from /optoins.txt (operator id, code, number, payment text); findOperator
	 * searches them.
	 */
	Vector vc_option;
	/**
	 * Records parsed from /optoins_op.txt with an operator name as the fourth field; the region
	 * list shows them and options_ok picks from them.
	 */
	Vector vc_option_op;
	boolean isMenuOperator = false;
	public static boolean isGameOk = false;
	public static boolean isDisplay = false;
	/**
	 * Prepares everything before the screen is shown: it reads layout, demo offers, texts, images
	 * and operator settings from JAD properties and resources, then patches the menu table for
	 * this build.
	 */
	public DemoScreen(StartGame game) {

			System.out.println("init 1");
			// xy must be loaded first, since every later drawing position comes from it.
			getXY();
		
		System.out.println("init 1_1");
	
		System.out.println("init 1_2");
					// Demo offers are numbered from 0; counting stops at the first missing
					// Demo-Number, so with Demo-Number0 and Demo-Number1 present and Demo-Number2
					// absent demo_max is 2.
					for(int i = 0; i < 255;i ++) {
						if(game.getAppProperty("Demo-Number" + i) == null) {
							demo_max = i;
							break;
						}
					}
					System.out.println("init 2");
		System.out.println("demo_max=" + demo_max);
			demo_number = new String[demo_max];
			demo_code = new String[demo_max];
			demo_text = new String[demo_max];
			demo_image = new Image[demo_max];
			for (int i = 0; i < demo_max; i++) {
				demo_number[i] = game.getAppProperty("Demo-Number" + i);
				demo_code[i] = game.getAppProperty("Demo-Code" + i);
				demo_text[i] = game.getAppProperty("Demo-Text" + i);
				
				try {
					// A missing or bad Demo-Image leaves that slot null; drawStringln then draws
					// the demo text with no picture above it.
					demo_image[i] = Image.createImage("/" + game.getAppProperty("Demo-Image" + i));
				}catch(Exception e) {
					System.out.println("Error load image=" + demo_image[i]);
				}
			}
			System.out.println("init 3");
			Text1 = "";
			Text2 = "";
		 
			// When the language is not yet known both texts stay empty; reinit fills them once the
			// user picks a language.
			if(game.lang != null) {
			// The English text keeps the words Code, ShortNumber and PaymentText as placeholders;
			// drawStringln swaps them for the real values at draw time.
			Text1 = (game.lang.equals("RU")) ?
					"Это демонстрационная версия игры, для активации полной версии необходимо отправить смс."
					+ " Стоимость смс до 130 рублей с НДС. Отправить?"
					: "This is the demo version of the game. To get the full version please send SMS with a code number "
						+ "" + "Code" + " for price " + "" + "ShortNumber" + " services " +
						"" + "PaymentText" + " rub.";
					
			Text2 = (game.lang.equals("RU")) ?
					"Это демонстрационная версия игры, для активации полной версии необходимо отправить смс."					+ " Стоимость смс до 130 рублей с НДС. Отправить?"
					: "This is the demo version of the game. To get the full version please send SMS with a code number "
						+ "" + "Code" + " for price " + "" + "ShortNumber" + " services " +
						"" + "PaymentText" + " rub.";
			  } 
			  	img_str = img_str_ru;
			  	time_wait = 120000;
			  	timeSMS = 20000;
			  	// The last of these assignments wins, so English images are the default until a
			  	// language is known.
			  	img_str = img_str_en;
			  	time_wait = 120000;
				timeSMS = 20000;
			             
				 if(game.lang != null) {
					  	img_str = (game.lang.equals("RU")) ? img_str_ru : img_str_en;
					  	
					    }
				 
				 // Images load from /demo/; a failed load leaves null, which cursor_menu checks
				 // for but most other drawing does not.
				 img = new Image[img_str.length];
				 for (int i = 0; i < img_str.length; i++) {
				
					try {
						if (!img_str.equals("")){
							img[i] = Image.createImage("/demo/" + img_str[i]);
						}else{
							img[i] = null;
						}
							
					} catch (Exception e) {
						System.out.println("Error load image=" + img_str[i]);
					}
				}
			
			Text3 = game.getAppProperty("Wap-Text");
			wapurl = game.getAppProperty("Wap-Url");
			
			PaymentText = game.getAppProperty("Payment-Text");
			code = game.getAppProperty("Code");
			number = game.getAppProperty("Short-Number");
			// option() fills vc_option, which findOperator reads next, so this order is required.
			option();
			findOperator();
			System.out.println("init 4");
			
			// The menu table is static, so these patches stay in force for as long as the class is
			// loaded: row 27 is hidden, row 11 moves to screen 7 with picture 5, and rows 23 to 25
			// join screen 14 with picture 3.
			menu[27][0] = 0;  
			
			menu[11][0] = 5;
			menu[11][1] = 7;
			menu[25][0] = 3;
			menu[25][1] = 14;
			menu[24][0] = 3;
			menu[24][1] = 14;
			menu[23][0] = 3;
			menu[23][1] = 14;
			UrlAction = game.getAppProperty("Url-Action");
			TimeLoad = game.getAppProperty("Time-Load");
			// The end limits are set to -1 here rather than read from properties.
			DateEnd = "-1";
			CountEnd = "-1";
			TimeEnd = "-1";
			System.out.println("init 5");
			try {
				// Only checks that the wireless messaging API exists; SMSSend repeats this check
				// before each send.
				Class.forName("javax.wireless.messaging.MessageConnection");
				isSMS = true;
			} catch(Throwable e){
				
			}
			isMidp1 = (System.getProperty("microedition.profiles").equals("MIDP-1.0")) ? true : false;
			// setFullScreenMode is MIDP 2.0 API, so it is called only when the profile is not
			// MIDP-1.0.
			if(!isMidp1)setFullScreenMode(true);
			// sg is static, so the last DemoScreen built decides which MIDlet every static helper
			// uses.
			sg = game;
			System.out.println("Ok init");
	}
	

	

	/**
	 * Until a language is chosen only the two-row language picker is drawn; after that the
	 * background, the current menu picture and the controls that screen_index calls for are drawn.
	 */
	public void paint(Graphics graphics) {
			isRepaintPending = false;
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			if(sg.lang == null) {
				graphics.setColor(50, 50, 50);
				// The selected row gets the lighter gray: with isRus false the English box is
				// light and the Russian box dark.
				if(!isRus) graphics.setColor(170, 170, 170);
				// Each row is 128 px wide and 20 px tall, centred horizontally, one just above the
				// vertical middle and one 20 px below it; pointerPressed uses the same boxes.
				graphics.fillRect((getWidth() - 128) >> 1, (getHeight() >> 1) - 20, 128, 20);
				drawString(graphics, "English", (getWidth() - lenStrWidth("English")) >> 1, (getHeight() >> 1) - 18);
				graphics.setColor(50, 50, 50);
				if(isRus) graphics.setColor(170, 170, 170);
				graphics.fillRect((getWidth() - 128) >> 1, (getHeight() >> 1) + 20, 128, 20);
				drawString(graphics, "Русский", (getWidth() - lenStrWidth("Русский")) >> 1, (getHeight() >> 1) + 22);
				return;
			} else {
			     graphics.drawImage(img[0], 0, 0, Graphics.LEFT | Graphics.TOP);
			     // menu[menu_index][0] picks the image slot, so hiding a row by setting that value
			     // to 0 would draw the background image here.
			     graphics.drawImage(img[menu[menu_index][0]], xy[0], xy[1], Graphics.LEFT | Graphics.TOP);
			     if(screen_index == 0) {
			    	text_back(graphics);
			    	cursor_menu(graphics);
			    	drawStringlnl(graphics, Text_Out, img[1], null);
			    	yes_menu(graphics);
			    	no_menu(graphics);
			     } else
			    if(screen_index == 1) {
			    	text_back(graphics);
			    	drawStringlnl(graphics, Text_Out, img[1], null);
			    	yes_menu(graphics);
			     } else 
				 if(screen_index == 3 ||
				    screen_index == 12 ||
				    screen_index == 5)
			     {
			     	text_back(graphics);
			     	drawStringlnl(graphics, Text_Out, img[1], null);
			     	
			     } else
			     if(screen_index == 15)
			     {
			     	text_back(graphics);
			    	drawStringlnl(graphics, Text_Out, img[1], null);
			    	no_menu(graphics);
			    	yes_menu(graphics);
			     } else
			     if(screen_index == 2)
				  {
			    	 text_back(graphics);
				     	drawStringlnl(graphics, Text_Out, img[1], null);
				     	yes_menu(graphics);
				     	no_menu(graphics);
				  } else
			    if(screen_index == 4)
			    {
			    	
			    	 // Когда выводить слайд
			    	if(menu[menu_index][0] == 3) {
				    	 text_back(graphics);
				    	 drawStringlnl(graphics, demo_text[demo_index], img[1], demo_image[demo_index]);
			    	}
			    	 cursor_menu(graphics);
			    	 yes_menu(graphics);
			    	
			    	
			    } else
			    if(screen_index == 11)
			        {
			           text_back(graphics);
			           // Screen 11 always presents the first demo offer, whatever demo_index is.
			           drawStringlnl(graphics, demo_text[0], img[1], demo_image[0]);
			    	   
			    	   yes_menu(graphics);
			    	   no_menu(graphics);
			        } else
			    if(screen_index == 7)
			        {
			           text_back(graphics);
			           drawStringlnl(graphics, Text_Out, img[1], null);
			    	   cursor_menu(graphics);
			    	   yes_menu(graphics);
			    	   no_menu(graphics);
			        } else
			        if(screen_index == 8)
			        {
			           cursor_menu(graphics);
			           yes_menu(graphics);
			        } else
			            if(screen_index == 14)
				        {
				           text_back(graphics);
				           cursor_menu(graphics);
				           drawStringlnl(graphics, Text_Out, img[1], null);
				    	   yes_menu(graphics);
				        } else
				            if(screen_index == 13)
					        {
					           text_back(graphics);
					           drawStringlnl(graphics, Text_Out, img[1], null);
					    	   yes_menu(graphics);
					        } else
					         if(screen_index == 16)
						        {
						          
						           yes_menu(graphics);
						        }
					         else if (screen_index == 17) {
					        	text_back(graphics);
					           drawStringlnl(graphics, Text_Out, img[1], null);
					           next_menu(graphics);
					        }
			}
			// Resets the clip after drawString and drawStringln have narrowed it.
			graphics.setClip(0,0, 300, 300);
	}
	/**
	 * Called once the user picks a language; it stores the choice and reloads texts and images in
	 * that language.
	 */
	public synchronized void reinit() {
			// Saves e.g. LangRU; Record first removes any older entry starting with Lang plus the
			// same code.
			Record("Lang" + sg.lang);
			Text1 = (sg.lang.equals("RU")) ?
					"Это демонстрационная версия игры, для активации полной версии необходимо отправить смс."
					+ " Стоимость смс до 130 рублей с НДС. Отправить?"
				: "This is the demo version of the game. To get the full version please send SMS with a code number "
					+ "" + "Code" + " for price " + "" + "ShortNumber" + " services " +
					"" + "PaymentText" + " rub.";
			  	
					Text2 = (sg.lang.equals("RU")) ?
							"Это демонстрационная версия игры, для активации полной версии необходимо отправить смс."					+ " Стоимость смс до 130 рублей с НДС. Отправить?"
							: "This is the demo version of the game. To get the full version please send SMS with a code number "
								+ "" + "Code" + " for price " + "" + "ShortNumber" + " services " +
								"" + "PaymentText" + " rub.";
					
							 
						  	img_str = (sg.lang.equals("RU")) ? img_str_ru : img_str_en;
						  	
						 
						 
						  img = new Image[img_str.length];
						 for (int i = 0; i < img_str.length; i++) {
						
							try {
								if (!img_str.equals("")){
									img[i] = Image.createImage("/demo/" + img_str[i]);
								}else{
									img[i] = null;
								}
									
							} catch (Exception e) {
								System.out.println("Error load image=" + img_str[i]);
							}
						}
	}
	/**
	 * All key input goes through keyP so pointerPressed can reuse it with synthesized key codes.
	 */
	protected void  keyPressed(int keyCode) {
		keyP(keyCode);
	}
	/**
	 * Before a language is chosen, up or down toggles the highlight and fire confirms it;
	 * afterwards raw key codes drive a state machine over screen_index and menu_index.
	 */
	protected void  keyP(int keyCode) {
	
		if(sg.lang == null) {
			switch(getGameAction(keyCode)) {
		      case UP:
		    	  case DOWN:
		    	        // UP falls through to DOWN, so both toggle.
		    	        if(isRus) isRus = false; else isRus = true;
		  		break;
		      case FIRE:
		    	        if(isRus) {
		    	        	sg.lang = "RU";
		    	        } else sg.lang = "EN";
		    	        reinit();
		    	 break;
		      

			}
			System.out.println("isRus = " + isRus);
			return;
		}
	    try {
	    	System.out.println("screen_index=" + screen_index + " menu_index=" + menu_index + " keyCode = " + keyCode + " Canvas.KEY_STAR=" + Canvas.KEY_STAR + " Canvas.KEY_POUND=" + Canvas.KEY_POUND);
	    	getGameAction(keyCode);
	    	// Raw codes are matched instead of game actions so that vendor-specific soft-key
	    	// codes, # and * all reach the same branches.
	    	switch(keyCode) {
	    	      // Правая софт-клавиша или #
	    	      case -22:
	    	      case -7:
	    	      case 22:
	    	      case KEY_POUND:
	    	    	  dy = 0;
	    	    	  switch(screen_index) {
		    	    	  case 0:
		    	    		  switch(menu_index) {
		    	    		   case 0:
		    	    		   case 27:
		    	    			   // start_count 1 or 2 returns to the game, 3 moves to the
		    	    			   // download offer, and any other value leaves screen 0 in place;
		    	    			   // menu() below then selects the first visible row of whatever
		    	    			   // screen is current.
		    	    			   if(start_count == 1) {
		    	    				   back_game();
		    	    			   } else if(start_count == 2)  {
		    	    				   back_game();
		    	    			   }
		    	    			   else if(start_count == 3) {
		    	    				   screen_index = 7;
          	    				   	   menu_index = 12;
			          	    		   Text_Out = (sg.lang.equals("RU")) ? "Скачать бесплатные демо игры?"
										: "Download more free demo games?";
		    	    			   }
		    	    			   break;
		    	    		   }
		    	    		  // menu() runs for every screen 0 case, so the menu_index set above
		    	    		  // is replaced by the first visible row of the new screen; after the
		    	    		  // constructor's patch that is row 11 for screen 7.
		    	    		  menu();
		    	    		  break;
		    	    	  case 2:
		    	    		  screen_index = 7;
		    	    		  menu();
		    	    		  break;
		    	    	  case 7:
		    	    		  screen_index = 16;
		    	    		  menu();
		    	    		  break;
		    	    	  case 11:
		    	    		  back_game();
		    	    		  menu();
		    	    		  break;
		    	    	  case 15:
		    	    		  switch(menu_index) {
		    	    		  	case 28:
		    	    		  		screen_index = 0;
		    	    		  		menu_index = 27;
		    	    		  		menu();
		    	    		  		break;
		    	    		  	case 29:
		    	    		  		// Stopping the loop and setting isGameOk marks the game as
		    	    		  		// unlocked before control returns to it.
		    	    		  		isRun = false;
		    	    		  		isGameOk = true;
		    	    		  		back_game();
		    	    		  		menu();
		    	    		  		break;
		    	    		  }
		    	    		  break;
	    	    	  }
	    	    	  break;
	    	      // Левая софт-клавиша или *
	    	      case -21:
	    	      case -6:
	    	      case 21:
	    	      case KEY_STAR:
	    	    	      dy = 0;
	    	    	     switch(screen_index) {
	    	    		  	case 0:
	    	    		  		switch(menu_index) {
	    	    		  			case 0:
	    	    		  				// flag_out_sms and isSMSAction are set before sending; the
	    	    		  				// run loop then waits on SmsSender.result to report the
	    	    		  				// outcome.
	    	    		  				flag_out_sms = true;
					    			    isSMSAction = true;
					    			    isSMSUnlockAction = false;
				    			 SMSSend(number, code);
				    			screen_index = 1;
				    			  Text_Out = (sg.lang.equals("RU")) ? "Подождите, пожалуйста":"Please wait...";
				    			  Text_Ok = (sg.lang.equals("RU")) ? "SMS отправлено. Дождитесь активации игры до полной версии.":
				    					"SMS sent. Wait for the game activation.";
				    	    	    break;
	    	    		  			case 1: options_region();
	    	    		  			break;
	    	    		  		}
	    	    		  		 break;
	    	    		  
	    	    	  case 1:
	    	    		   Text_Out = (sg.lang.equals("RU")) ? "Скачать бесплатные демо игры?"
								: "Download more free demo games?";
	  				    	  // This second assignment replaces the one before it, so screen 7
	  				    	  // opens with the send-to-a-friend prompt.
	  				    	  Text_Out = (sg.lang.equals("RU")) ? "Желаете отправить игру другу? Нажмите 'Да' и введите его номер мобильного телефона в формате +79876543210." : "To send a message about this game to your friend, click Yes and enter the number. Example +79876543210";
	          	    		   screen_index = 7;
	    	    		  break;
	    	    	  case 2: 
		    	    		  // The phone-number box allows 20 characters; its Отправить command
		    	    		  // has type OK, which commandAction handles by sending the link.
		    	    		  textBox = new TextBox("", "", 20, TextField.PHONENUMBER);
		    					textBox.addCommand(new Command("Отправить", Command.OK, 1));
		    					textBox.addCommand(new Command("Назад", Command.BACK, 2));
		    					textBox.setCommandListener(this);
		    					Display.getDisplay(sg).setCurrent(textBox);
	    	    		  break;
	    	    	  case 3:
	    	    		  screen_index = 7;
	    	    		  break;
	    	    	  case 4:
	    	    		  switch(menu_index) {
	    	    		  		case 6:
	    	    		  		    flag_out_sms = true;
			    	    	  		// Uses the number and code of the demo offer shown now, so the
			    	    	  		// SMS matches the slide on screen.
			    	    	  		SMSSend(demo_number[demo_index], demo_code[demo_index]);
			    	    	  		Text_Ok = (sg.lang.equals("RU")) ? "SMS отправлено. Дождитесь активации игры до полной версии.":
			    					"SMS sent. Wait for the game activation.";
			    	    	  		Text_Out = (sg.lang.equals("RU")) ? "Подождите, пожалуйста":"Please wait...";
			    	    	  		screen_index = 5;
			    	    	  		break;
	    	    		  		case 7:
	    	    		  			// platformRequest exists only from MIDP 2.0, hence the profile
	    	    		  			// check; a missing Wap-Url also leads to screen 6 with a
	    	    		  			// message.
	    	    		  			if(!isMidp1) {
	            	    			  if(wapurl != null) {
	            	    				  	sg.platformRequest(wapurl);
						                } else {
						       				 Text_Out = "Нет адреса для перехода";
						       				 screen_index = 6;
						                }
	            	    			  } else {
						    	    		  Text_Out = "Извините Ваш телефон не позволяет это сделать";
						    	    		  screen_index = 6;
	            	    			  }
	    	    		  		break;
	    	    	  		case 8: 
          	    				   screen_index = 7;
          	    				   menu_index = 12;
	          	    			  Text_Out = (sg.lang.equals("RU")) ? "Скачать бесплатные демо игры?"
		    							: "Download more free demo games?";
          	    				  // As on screen 1, the later menu_index and Text_Out win, leaving
          	    				  // the friend prompt selected.
          	    				  menu_index = 11;
          	    				  Text_Out = (sg.lang.equals("RU")) ? "Желаете отправить игру другу? Нажмите 'Да' и введите его номер мобильного телефона в формате +79876543210." : "To send a message about this game to your friend, click Yes and enter the number. Example +79876543210";
          	    				  break;
	    	    		  }
	    	    		  break;
	    	    	  
	    	    	  case 5:
	    	    		  screen_index = 4;
	    	    		  Text_Out = "";
	    	    		break;
	    	    	  case 7: 
	    	    		  switch(menu_index) {
		    	    		     case 11:
			  		    	  		textBox = new TextBox("", "", 20, TextField.PHONENUMBER);
			  						textBox.addCommand(new Command("Отправить", Command.OK, 1));
			  						textBox.addCommand(new Command("Назад", Command.BACK, 2));
			  						textBox.setCommandListener(this);
			  						Display.getDisplay(sg).setCurrent(textBox);
		    	    		     	break;
		    	    		     case 12:
		    	    		    	 sg.platformRequest(wapurl);
		    	    		    	break;
	    	    		  }
	    	    		  break;
	    	    	  case 8:
	    	    		  switch(menu_index) {
				    	    		    case 14: 
				    	    		    if(!isMidp1) {
				    	    			  if(wapurl != null) {
				    	    				  	sg.platformRequest(wapurl);
							                } else {
							       				 Text_Out = "Нет адреса для перехода";
							       				screen_index = 9;
							                }
				    	    			  } else {
						    	    		  Text_Out = "Извините Ваш телефон не позволяет это сделать";
						    	    		  screen_index = 9;
				    	    			  }
						    	    		  break;
				    	    		    case 15:
				    	    		    	//Закрытие игры
				    	    		    	 sg.exitEnabled = false;
				    	    		    	exit();
				    	    		    	break;
				    	    		    
	    	    		  	   }
	    	    		
	    	    		  break;
	    	    	  case 11:
	    	    		    flag_out_sms = true;
		    	    	    SMSSend(demo_number[0], demo_code[0]);
		    	    	    Text_Ok = (sg.lang.equals("RU")) ? "SMS отправлено. Дождитесь активации игры до полной версии.":
		    					"SMS sent. Wait for the game activation.";
		    	    	    Text_Out = (sg.lang.equals("RU")) ? "Подождите, пожалуйста":"Please wait...";
		    	    		screen_index = 12;
	    	    		  break;
	    	    	  case 12:
    	    			  screen_index = 7;
    	    			  menu_index = 12;
    	    			  Text_Out = (sg.lang.equals("RU")) ? "Скачать бесплатные демо игры?"
	    							: "Download more free demo games?";
	    	    	          menu_index = 11;
	    	    			  Text_Out = (sg.lang.equals("RU")) ? "Желаете отправить игру другу? Нажмите 'Да' и введите его номер мобильного телефона в формате +79876543210." : "To send a message about this game to your friend, click Yes and enter the number. Example +79876543210";
		    	    		  break;
	    	    	  case 13:
	    	    		    exit();
						break;
	    	    	  case 14:
		    	    		  switch(menu_index) {
				    	    		  // Screen 14 is shown instead of screen 0 when the game
				    	    		  // reports an SMS was already sent; it offers resending (22),
				    	    		  // region settings (23), manual activation (24) and moving on
				    	    		  // (26).
				    	    		  case 22: 
				    	    			  flag_out_sms = true;
						    			 isSMSAction = true;
				    	    			 SMSSend(number, code);
						    	    	    Text_Ok = (sg.lang.equals("RU")) ? "SMS отправлено. Дождитесь активации игры до полной версии.":
						    					"SMS sent. Wait for the game activation.";
						    	    	    Text_Out = (sg.lang.equals("RU")) ? "Подождите, пожалуйста":"Please wait...";
						    	    		screen_index = 1;
						    	    	break;
				    	    	 case 23: 
				    	    			 System.out.println("options_region()");
	    			    	    		 options_region();
				    	    			 break;
				    	    	 case 24:
			    			    	    		 // A 60-character free-text box; its Ok command has
			    			    	    		 // type SCREEN, and commandAction just returns to
			    			    	    		 // this canvas.
			    			    	    		 textBox = new TextBox("", "", 60, TextField.ANY);
			    			    				 textBox.addCommand(new Command("Ok", Command.SCREEN, 1));
			    			    				 textBox.addCommand(new Command("Назад", Command.BACK, 2));
			    								 textBox.setCommandListener(this);
			    								 Display.getDisplay(sg).setCurrent(textBox);
			    								 break;
				    	    	 case 26: 
			    			    		 screen_index = 7;
			    			    		 menu_index = 12;
			    			    		 Text_Out = (sg.lang.equals("RU")) ? "Скачать бесплатные демо игры?"
		    							: "Download more free demo games?";
			    			    		 menu_index = 11;
			    			    		 Text_Out = (sg.lang.equals("RU")) ? "Желаете отправить игру другу? Нажмите 'Да' и введите его номер мобильного телефона в формате +79876543210." : "To send a message about this game to your friend, click Yes and enter the number. Example +79876543210";
					    				 break;
		    	    		  }
		    	    		  
		    	    		 break;
	    	    	  case 15:
	    	    		     switch(menu_index) {
	    	    		         case 29:
	    	    		        	 // Opens Wap-Url and then exits, so the calls that follow run
	    	    		        	 // while the MIDlet is already being destroyed.
	    	    		        	 sg.platformRequest(sg.getAppProperty("Wap-Url"));
	    	    		        	 isGameOk = true;
	    	    		        	 exit();
	    	    		        	         isRun = false;
	    	    		        	         isGameOk = true;
	    	    		        	         back_game();
	    	    			    			 menu();
	    	    		        	break;
	    	    		     }
	    	    		  break;
	    	    	  case 16:
	    	    		  sg.exitEnabled = false;
	    	    		  exit();
	    	    		  break;
	    	     case 17:
	    	    	 screen_index = 7; 
	    	    	 menu_index = 12;
				    Text_Out = (sg.lang.equals("RU")) ? "Скачать бесплатные демо игры?"
  							: "Download more free demo games?";
				    break;
	    	    	  }
	    	    	     // After any left soft action the selection jumps to the first visible row
	    	    	     // of the resulting screen.
	    	    	     menu();
	    	      break;
	    	      // Вправо
	    	      case -4:
	    	      case KEY_NUM6:
	    	    	  if(screen_index == 15) break;
	    	    	  dy = 0;
	    	    	  right = true;
	    	    	  System.out.println("menu_index=" + menu_index);
	    	    	  // Example with demo_max 2 on row 6: demo_index 0 goes to 1; the next press
	    	    	  // wraps it to 0 and moves on to row 7.
	    	    	  if(menu[menu_index][1] == 4 && menu[menu_index][0] == 3) {
		    	    		   demo_index++;
		    	    		   if(demo_index > demo_max - 1) {
		    	    			    demo_index = 0;
		    	    			    menu_index++;
		    	    					Text_Out = "";
		    	    		   }
	    	    	  } else {
			    	    	  
			    	    	  // Skips rows of other screens and hidden rows (picture 0), wrapping
			    	    	  // at the end; on screen 14 from row 26 it wraps past every earlier
			    	    	  // row back to row 22.
			    	    	  do{
			    	    		 menu_index++;
				    	    		if(menu_index >= menu.length) {
				    	    			menu_index = 0;
				    	    		}
			    	    	 }while (menu[menu_index][1] != screen_index || menu[menu_index][0] == 0);
	    	    	  }
	    	    	  // The prompt text follows the selected row on screens 0 and 14; other
	    	    	  // screens keep their text.
	    	    	  if(screen_index == 0) {
	    	    		  switch(menu_index) {
	    	    		  case 0:
	    	    			  Text_Out = Text1;
	    	    			  
	    	    			  break;
	    	    		  case 1:
	    	    			  Text_Out = "Изменить настройки активизации";
	    	    			  break;
	    	    		  }
	    	    	  }
	    	    	  if(screen_index == 14) {
	    	    		  switch(menu_index) {
		    	    		  case 22:
		    	    			  Text_Out = Text2;
		    	    			  
		    	    			  break;
		    	    		  case 23:
		    	    			  Text_Out = "Изменить настройки активизации";
		    	    			  break;
		    	    		  case 24:
		    	    			  Text_Out = "Активировать приложение вручную";
		    	    			  break;
		    	    		  case 25:
		    	    			  Text_Out = "Активировать приложение через интернет.";
		    	    			  break;
		    	    		  case 26:
		    	    			  Text_Out = "";
		    	    			  break;
		    	    		  }
	    	    	  }
	    	    	  break;
	    	      // Влево
	    	      case -3:
	    	      case KEY_NUM4:
	    	    	  if(screen_index == 15) break;
	    	    	  dy = 0;
	    	    	  left = true;
	    	    	  if(menu[menu_index][1] == 4 && menu[menu_index][0] == 3) {
	    	    		   demo_index++;
	    	    		   if(demo_index > demo_max - 1) {
	    	    			    demo_index = 0;
	    	    			    menu_index = 8;
	    					    Text_Out = "";
	    	    		   }
	    	    	  } else {
		    	    	      do{
		    	    	    	 menu_index--;
			    					if(menu_index < 0){
			    						menu_index = menu.length - 1;
			    						
			    					}
		    	    	     }while (menu[menu_index][1] != screen_index || menu[menu_index][0] == 0);
	    	    	  }
	    	    	  
	    	    	  if(screen_index == 0) {
	    	    		  switch(menu_index) {
	    	    		  case 0:
	    	    			  Text_Out = Text1;
	    	    			  
	    	    			  break;
	    	    		  case 1:
	    	    			  Text_Out = "Изменить настройки активизации";
	    	    			  break;
	    	    		  }
					    }
	    	    	  if(screen_index == 14) {
	    	    		  switch(menu_index) {
		    	    		  case 22:
		    	    			  Text_Out = Text2;
		    	    			  
		    	    			  break;
		    	    		  case 23:
		    	    			  Text_Out = "Изменить настройки активизации";
		    	    			  break;
		    	    		  case 24:
		    	    			  Text_Out = "Активировать приложение вручную";
		    	    			  break;
		    	    		  case 25:
		    	    			  Text_Out = "Активировать приложение через интернет.";
		    	    			  break;
		    	    		  case 26:
		    	    			  Text_Out = "";
		    	    			  break;
		    	    		  }
	    	    	  }
	    	    			  
	    	    	  break;
	    	      // Вниз
	    	      case -2:
	    	      // Down lowers dy by 15 so the text moves up; drawStringln decides whether the
	    	      // new offset is kept.
	    	      case KEY_NUM8:
	    	    	  dy -= 15;
	    	    	  break;
	    	      // Вверх
	    	      case -1:
	    	      case KEY_NUM2:
	    	    	  dy += 15;
	    	    	  break;
	    	}
	    	
	    }catch(Exception e) {
	    	
	    }
	    // The catch above discards any exception, so a key press that fails part way leaves
	    // whatever state it had already changed.
	    System.out.println("menu[" + menu[menu_index][0] + "][" + menu[menu_index][1] + "] = " + menu_index + " " + screen_index);
	}
	/**
	 * Only clears the arrow highlight that paint draws while a left or right key is held.
	 */
	protected void keyReleased(int keyCode) {
		switch(getGameAction(keyCode)) {
		        case LEFT:
					left = false;
	    	      break;
		        case RIGHT:
			    	  right = false;
		      	 break;
		}
	}
	/**
	 * Bounds are strict, so a point on the edge is outside: isInside(5, 5, 0, 0, 10, 10) is true
	 * but isInside(0, 5, 0, 0, 10, 10) is false.
	 */
	public boolean isInside(int x, int y, int x_1, int y_1, int w, int h) {
		return x > x_1 && x < x_1 + w && y > y_1 && y < y_1 + h;
		
	}
	/**
	 * Maps touches to the same key codes the keypad produces, using the areas where the images are
	 * drawn.
	 */
	protected void pointerPressed(int x, int y) {
		
			if(sg.lang == null) {
				if(isInside(x,y, (getWidth() - 128) / 2, getHeight() / 2 - 20, 128,20)) {
					System.out.println("DemoScreen.pointerPressed() 1 isRus=" + isRus);
					// Tapping the row not highlighted only moves the highlight; tapping the
					// highlighted row confirms it by sending fire through keyP.
					if(isRus) isRus = false; else keyP(getKeyCode(Canvas.FIRE));
				
				} else	if(isInside(x,y, (getWidth() - 128) / 2, getHeight() / 2 + 20, 128,20)) {
					System.out.println("DemoScreen.pointerPressed() 2 isRus=" + isRus);
					if(!isRus) isRus = true; else keyP(getKeyCode(Canvas.FIRE));
				
				}
				return;
			}
		
		// Bottom-left area around the next image, with a 10 px margin, acts as the left soft key.
		if(isInside(x,y,0, getHeight() - img[17].getHeight() - 10, img[17].getWidth() + 10, img[17].getHeight() + 10)) {
			keyP(KEY_STAR);
		} else
		   if(isInside(x,y,getWidth() - img[18].getWidth() - 10, getHeight() - img[18].getHeight() - 10, img[18].getWidth() + 10, img[18].getHeight() + 10)) {
		   		keyP(KEY_POUND);
		   } else
			   if(isInside(x,y,xy[4], xy[5], img[8].getWidth(), img[8].getHeight())) {
			   		keyP(KEY_NUM4);
			   } else
				   if(isInside(x,y,xy[6], xy[7], img[9].getWidth(), img[10].getHeight())) {
				   		keyP(KEY_NUM6);
				   } else 
					   if(isInside(x,y,xy[2], xy[3], img[1].getWidth(), 10)) {
					   		keyP(KEY_NUM2);
					   } else 
						   if(isInside(x,y,xy[2], xy[3] + img[1].getHeight() - 10 , img[1].getWidth(), 10)) {
						   		keyP(KEY_NUM8);
						   }
	}
	
	/**
	 * Polls every 100 ms; once time_wait has passed or the game is exiting it takes the display,
	 * runs the setup once per showing, then repaints and checks the SMS result on every pass.
	 */
	public void run() {
		    time = System.currentTimeMillis();
		   long time_one000 = time;
		   flag_out = true;
		   flag_out_sms = false;
		   
		   isDemoShown = false;
		   try {
		   while(isRun) {
			if(System.currentTimeMillis() - time >= time_wait || sg.isExit) {
				
				if(!isDemoShown){
					start_count++;
					
					System.out.println("2_1");
					// Saves the game's display so back_game can restore it.
					prev =  Display.getDisplay(sg).getCurrent();
					System.out.println("2_2");
					Display.getDisplay(sg).setCurrent(this);
					// Blocks this thread until the language picker sets sg.lang, repainting every
					// 200 ms.
					while(sg.lang == null) {
						repaint_all();
						Thread.sleep(200);
						}
					isDemoShown = true;
					if(!sg.isSendSMS) {
						screen_index = 0;
					
					} else {
				    	screen_index = 14;
					}
					System.out.println("Sta");
					// When a non-empty short number is already known, rows 1 and 14 are hidden so
					// no region choice is offered; otherwise the region list opens at once.
					if((code != null && code.length() != 0 ||
					   number != null) && number.length() != 0) {
						System.out.println("Sta3");
						menu[1][0] = 0;
						menu[14][0] = 0;
					} else {
						System.out.println("Sta1");
						options_region();
					}
					Text_Out = Text1;
					if(sg.isExit) start_count = 3;
				} 
				repaint_all();
				// A result of 1 unlocks the game: it saves GameOk, stops this loop and returns to
				// the game. A result of 2 clears the text and 3 shows an error; each value is
				// reset to 0 after it is handled, so it acts only once.
				if(SmsSender.result == 1) {
					SmsSender.result = 0;
					
					Text_Out = Text_Ok;
					repaint_all();
					Record("GameOk");
					isRun = false;
		        	isGameOk = true;
		            back_game();
				}else if(SmsSender.result == 2) {
					SmsSender.result = 0;
					Text_Out = "";
					repaint_all();
				} else if(SmsSender.result == 3) {
					SmsSender.result = 0;
				
					Text_Out = (sg.lang.equals("RU")) ? "Извините, игра не может быть отправлена. Обратитесь в службу тех. поддержки клиентов компании Example Games. Контакты и режим работы службы по адресу: http://wap.support.example/p/contacts.wml"
 							: "Sorry. Your request is not fulfilled.";
					
					repaint_all();
				}
				
				
			}
			Thread.sleep(100);
			}
		   }catch(Exception e) {
	       	e.printStackTrace();
	       }
	}
    /**
     * Draws from the font sheet in img[2], a grid of 10 x 16 cells stored 20 glyphs per column:
     * for 'A' (65) glyph is 33, so the cell is at x 10 and y 208. The clip is set to one cell and
     * the whole sheet is drawn shifted so only that glyph shows.
     */
    public void drawString(Graphics graphics, String str, int x, int y) {
		
		int h = 16;
		int w = 10;
		int x1 = x;
		for(int index = 0; index < str.length(); index++) {
			char c = str.charAt(index);
		    // Characters above 1039, i.e. Cyrillic from U+0410, follow the Latin part of the
		    // sheet: 'А' (1040) becomes glyph 91.
		    int glyph = c - (c > 1039 ? 949 : 32);
		    // The width digit is offset so a '0' in the table gives a 4 px advance and a '9' gives
		    // 13 px.
		    int sw = letterWidths.charAt(glyph) - 47 + 3;
			
		    int x0 = (glyph / 20) * w;
			int y0 = (glyph % 20) * h;
			graphics.setClip(x1, y, w, h);
			graphics.drawImage(img[2], x1 - x0, y - y0, Graphics.LEFT | Graphics.TOP);
			x1 += sw;
			}
		graphics.setClip(0,0, getWidth(), getHeight());
		
	}
	/**
	 * Fills in placeholders, word-wraps to the box width minus 20 px, draws a scrollbar if the
	 * lines overflow, then draws the optional picture and the visible lines at 17 px spacing,
	 * shifted by the accepted scroll offset.
	 */
	public void drawStringln(Graphics graphics, String str_m,
							   int x1_pos_m, int y1_pos_m,
							   Image back_x_y,
							   int x1_pos, int y1_pos,
							   Image image) {
		   graphics.setClip(0,0, getWidth(), getHeight());
		    // Each placeholder is replaced only at its first occurrence, and only when the value
		    // is non-empty.
		    if(PaymentText != null && PaymentText.length() > 0) {
		    		str_m = replaceString(str_m, "PaymentText", PaymentText);
		    }
	    	if(code != null && code.length() > 0) {
	    		str_m = replaceString(str_m, "Code", code);
	    	}
	    	if(number != null && number.length() > 0) {
	    		str_m = replaceString(str_m, "ShortNumber", number);
	    	}
			Vector line = new Vector();
			String str = "";
			// Разбивка текста на строки по ширине подложки
			for(int i = 0; i < str_m.length(); i++) {
				char symbol = str_m.charAt(i);
				if(symbol == ' ') {
					   if(lenStrWidth(str + str_m.substring(0, i)) < back_x_y.getWidth() - 20) {
						   str += str_m.substring(0, i);
					   } else {
						   line.addElement(str);
						   str = str_m.substring(1, i);
					   }
					
					str_m = str_m.substring(i, str_m.length());
						i = 0;
				}
			}
			// The last word has no space after it, so it is placed here on the current line or on
			// a new one.
			if(lenStrWidth(str + str_m) < back_x_y.getWidth() - 20) {
				 line.addElement(str + str_m);
			} else {
				line.addElement(str);
				line.addElement(str_m);
			}
			// Example: a 100 px tall box holding 8 lines needs 136 px, so the scroll track and
			// arrows are drawn along its right edge.
			if(line.size() * 17 > back_x_y.getHeight()) {
					for(int i = y1_pos + 2; i < y1_pos + back_x_y.getHeight() - 2; i+= 2) {
		
						graphics.drawImage(img[16], x1_pos + back_x_y.getWidth() - 4, i, Graphics.TOP | Graphics.RIGHT);
					}
					graphics.drawImage(img[13], x1_pos + back_x_y.getWidth() - 2, y1_pos + 1, Graphics.TOP | Graphics.RIGHT);
					graphics.drawImage(img[14], x1_pos + back_x_y.getWidth() - 2, y1_pos + back_x_y.getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);			
					
			}
			int start = 0;
			// A new offset is kept only while the content top stays above the box top and the
			// content bottom, including the picture, still reaches past the box bottom less one
			// line; otherwise dy falls back to the last kept value.
			if(y1_pos_m + dy < y1_pos && y1_pos_m + dy + line.size() * 17 + (image != null ? image.getHeight() +5 : 0) > y1_pos + back_x_y.getHeight() - 17) { 
				start =y1_pos_m + dy;
				ddy = dy;
			} else {
				if(dy == 0) ddy = 0;
				dy = ddy;
				start = y1_pos_m + ddy;
			}
			if(image != null) {
				// The picture is clipped to the inside of the box and centred horizontally above
				// the text.
				graphics.setClip(x1_pos + 2, y1_pos + 2, back_x_y.getWidth() - 2, back_x_y.getHeight() - 2);
				graphics.drawImage(image, (x1_pos_m + back_x_y.getWidth() - image.getWidth() ) / 2, start, Graphics.LEFT | Graphics.TOP);
				start += (image.getHeight() + 5);
			}
			for(int i = 0; i < line.size(); i++) {
				// Lines are drawn only when their top is strictly inside the box less the last 17
				// px, so no line spills over either edge.
				if(start > y1_pos && start < y1_pos + (back_x_y.getHeight() - 17)) {
					drawString(graphics, (String)line.elementAt(i), x1_pos_m, start);
				}
				start += 17;
			}
	}
	/**
	 * Sums the same per-glyph advances drawString uses, so wrapping decisions match what is drawn.
	 */
	public int lenStrWidth(String str) {
		int len = 0;
		  for(int i = 0; i < str.length(); i++) {
			     char c = str.charAt(i);
			     int glyph = c - (c > 1039 ? 949 : 32);
			     len += letterWidths.charAt(glyph) - 47 + 3;
		     }
	    return len;
    }
	/**
	 * The class check throws on devices without the messaging API; the Throwable is caught here,
	 * so callers continue without a send.
	 */
	static void SMSSend(String to, String code) {
		isSMSSend = -1;
	    try {
			
				Class.forName("javax.wireless.messaging.MessageConnection");
				smsSender.send(to, code);
		} catch(Throwable e){
			e.printStackTrace();
		}
	}
	/**
	 * Replaces only the first match: replaceString("Code Code", "Code", "42") gives "42 Code";
	 * with no match the input is returned as is.
	 */
	public String replaceString(String enter, String replace_one, String replace_to) {
		String result = "";
		for(int i = 0; i < enter.length(); i++) {
			if(enter.startsWith(replace_one, i)) {
				result = enter.substring(0, i);
				result += replace_to;
				result += enter.substring(i + replace_one.length());
				return result;
			}
		}
		return enter;
	}
	/**
	 * Handles commands from the region list, the phone-number box and the manual activation box,
	 * telling them apart by command type.
	 */
	public void commandAction(Command c, Displayable s) {
		if (c == List.SELECT_COMMAND) {
	       // Only the region list produces SELECT_COMMAND, so casting s to List here is safe for
	       // this code's own displays.
	       options_ok(((List)s).getSelectedIndex());
		}
		if (c.getCommandType() == Command.ITEM) {
			if(isMenuOperator)options_region(); else Display.getDisplay(sg).setCurrent(this);
		}
		if (c.getCommandType() == Command.SCREEN) {
			Display.getDisplay(sg).setCurrent(this);
			}
		if(c.getCommandType() == Command.OK){
			flag_out_sms = true;
			Text_Ok = (sg.lang.equals("RU")) ? "Игра успешно отправлена другу.":
					"You have successfully sent a gift-link to a friend.";
		    // Sends the Wap-Url-Demo property as the message text to the number the user typed.
		    SMSSend(textBox.getString(), sg.getAppProperty("Wap-Url-Demo"));
			// Screen 7 stays in place after a send; any other screen moves to screen 3, which
			// shows Text_Out with no soft keys.
			if(screen_index != 7) screen_index = 3;
			menu();
			Display.getDisplay(sg).setCurrent(this);
		} else if(c.getCommandType() == Command.BACK) {
			if(screen_index != 14) Text_Out = (sg.lang.equals("RU")) ? "Желаете отправить игру другу? Нажмите 'Да' и введите его номер мобильного телефона в формате +79876543210." : "To send a message about this game to your friend, click Yes and enter the number. Example +79876543210";
			Display.getDisplay(sg).setCurrent(this);
		}
	}
	/**
	 * Resets the timer so the overlay will come back only after another time_wait, and hands the
	 * display back to what was current before.
	 */
	public void back_game() {
		time = System.currentTimeMillis();
		isDemoShown = false;
		 
		Display.getDisplay(sg).setCurrent(prev);
	}
	/**
	 * Selects the first visible row of screen_index; if the screen has none, menu_index is left
	 * unchanged.
	 */
	public void menu() {
		for(int i = 0; i < menu.length; i++) {
			if(menu[i][1] == screen_index && menu[i][0] != 0) {
				menu_index = i;
				break;
			}
		}
	}
	
	/**
	 * Chooses the active or inactive arrow image by the held-key flags, skipping any image that
	 * failed to load.
	 */
	public void cursor_menu(Graphics graphics) {
		if(img[(left ? 7 : 8)] != null) graphics.drawImage(img[(left ? 7 : 8)], xy[4], xy[5], Graphics.LEFT | Graphics.TOP);
		if(img[(right ? 9 : 10)] != null) graphics.drawImage(img[(right ? 9 : 10)], xy[6], xy[7], Graphics.LEFT | Graphics.TOP);
	}
	public void next_menu(Graphics graphics) {
		graphics.drawImage(img[17], 0, getHeight() - img[17].getHeight(), Graphics.LEFT | Graphics.TOP);
	}
	
	public void yes_menu(Graphics graphics) {
		graphics.drawImage(img[11], 0, getHeight() - img[11].getHeight(), Graphics.LEFT | Graphics.TOP);
	}
	public void no_menu(Graphics graphics) {
		graphics.drawImage(img[12], getWidth() - img[12].getWidth(), getHeight() - img[12].getHeight(), Graphics.LEFT | Graphics.TOP);
	}
	public void exit_menu(Graphics graphics) {
		graphics.drawImage(img[18], getWidth() - img[18].getWidth(), getHeight() - img[18].getHeight(), Graphics.LEFT | Graphics.TOP);
	}
	public void text_back(Graphics graphics) {
		graphics.drawImage(img[1], xy[2], xy[3], Graphics.LEFT | Graphics.TOP);
	}
	public void drawStringlnl(Graphics graphics, String str, Image image, Image image_) {
		drawStringln(graphics, str, xy[2] + 5, xy[3] + 5, image, xy[2], xy[3], image_);
	}
	/**
	 * Parses comma-terminated integers, e.g. "10,20,5,40," gives xy[0..3] = 10, 20, 5, 40; digits
	 * after the last comma are ignored and any failure stops parsing silently.
	 */
	public void getXY() {
		try {
		InputStream in = this.getClass().getResourceAsStream("/demo/xy.txt");
		int c = 0;
		int index = 0;
		String text = "";
		while((c = in.read()) > -1) {
			if(c == ',') {
				xy[index++] = Integer.parseInt(text);
				text = "";
			}else {
			text+= (char)c;
			}
		}
		in.close();
		}catch(Exception e) {
			
		}
	}
    /**
     * Both files use records ending in '|' with ':' between fields; the fourth field is everything
     * after the third colon, e.g. "11111:abc:5555:text|" gives id 11111, code abc, number 5555 and
     * text "text".
     */
    public void option() {
    	vc_option = new Vector();
		vc_option_op = new Vector();
	  try {
		InputStream in = this.getClass().getResourceAsStream("/optoins.txt");
		int len = 0;
		byte b[] = new byte[20];
		String text = "";
		// The file is read in 20-byte chunks and appended until read returns -1.
		while((len = in.read(b)) > -1) {
			text += new String(b,0, len);
			
		}
		
		System.out.println(text);
		in.close();
		// Формат записи: idOper:code:number:paymentText|
		while(text.indexOf("|") != -1) {
			options option = new options();
			int start = 0;
			int stop = text.indexOf("|");
			String temp = text.substring(start, stop);
			option.setIdOper(temp.substring(0, temp.indexOf(":")));
			temp = temp.substring(temp.indexOf(":") + 1,temp.length());
			option.setCode(temp.substring(0, temp.indexOf(":")));
			temp = temp.substring(temp.indexOf(":") + 1,temp.length());
			option.setNumber(temp.substring(0, temp.indexOf(":")));
			temp = temp.substring(temp.indexOf(":") + 1,temp.length());
			option.setPaymentText(temp);
			vc_option.addElement(option);
			text = text.substring(stop + 1);
		}
		InputStream in_op = this.getClass().getResourceAsStream("/optoins_op.txt");
		byte b_op[] = new byte[20];
		String text_op = "";
		while((len = in_op.read(b_op)) > -1) {
			text_op += new String(b_op,0, len);
			
		}
		System.out.println(text_op);
		in_op.close();
		// Формат записи: idOper:code:number:nameOper|
		while(text_op.indexOf("|") != -1) {
			options option = new options();
			int start = 0;
			int stop = text_op.indexOf("|");
			String temp = text_op.substring(start, stop);
			option.setIdOper(temp.substring(0, temp.indexOf(":")));
			temp = temp.substring(temp.indexOf(":") + 1,temp.length());
			option.setCode(temp.substring(0, temp.indexOf(":")));
			temp = temp.substring(temp.indexOf(":") + 1,temp.length());
			option.setNumber(temp.substring(0, temp.indexOf(":")));
			temp = temp.substring(temp.indexOf(":") + 1,temp.length());
			option.setNameOper(temp);
			vc_option_op.addElement(option);
			text_op = text_op.substring(stop + 1);
		}
	  }catch(Exception e) {
		  e.printStackTrace();
	  }
   }
   /**
    * Lists the operator ids from vc_option_op; as each entry is appended, the selected index
    * equals the vector index that options_ok reads.
    */
   public void options_region() {
	   System.out.println("start options_region");
	   		List list = new List("Регион", List.IMPLICIT);
	   		for(int i = 0; i < vc_option_op.size();i++) {
	   			options option = (options) vc_option_op.elementAt(i);
	   			list.append(option.getIdOper(), null);
		   }
	      list.addCommand(new Command("Назад", Command.ITEM, 1));
	      list.setCommandListener(this);
		  Display.getDisplay(sg).setCurrent(list);
   }
   /**
    * Lists only the operators whose region equals idx and sets isMenuOperator, so a Back command
    * returns to the region list instead of the game screen.
    */
   public void options_operator(int idx) {
	   idx1 = idx;
	   isMenuOperator = true;
	   List list = new List("Регион", List.IMPLICIT);
	   for(int i = 0; i < vc_option_op.size();i++) {
			options option = (options) vc_option_op.elementAt(i);
			if(idx == option.getReg()) 
			list.append(option.getNameOper(), null);
	   }
	   list.addCommand(new Command("Назад", Command.ITEM, 1));
	   list.setCommandListener(this);
	   Display.getDisplay(sg).setCurrent(list);
   }
   /**
    * Takes number, code and the operator name (used as PaymentText) from vc_option_op at the
    * chosen index and returns to the canvas.
    */
   public void options_ok(int idx) {
		   options options = (options) vc_option_op.elementAt(idx);
		   	number = options.getNumber();
			code = options.getCode();
			PaymentText = options.getNameOper();
			System.out.println("options_ok=" + number + " " + code);
			System.out.println(number + " " + code);
		   Display.getDisplay(sg).setCurrent(this);
   }
   /**
    * Keeps at most one record per prefix: any record starting with s is removed first, then s is
    * added.
    */
   public static synchronized void Record(String s) {
	   try {
		   	RecordDel(s);
	        RecordStore save = RecordStore.openRecordStore("GameMIDletDEMOSTORE", true);
	        save.addRecord(s.getBytes(),0, s.length());
	        save.closeRecordStore();
	    }catch(Exception e) {
	    		
	    }
	}
   /**
    * Copies every record not starting with s, deletes the whole store and writes the copies back,
    * so record ids change after each call.
    */
   public static synchronized void RecordDel(String s) {
		   try {
			   Vector temp = new Vector();
			   RecordStore rs = RecordStore.openRecordStore("GameMIDletDEMOSTORE", true);
			   RecordEnumeration re = rs.enumerateRecords(null, null, false);
			   while (re.hasNextElement()) {
			       int id1 = re.nextRecordId();
			       String res = new String(rs.getRecord(id1));
			       if (!res.startsWith(s)) {
			    	   temp.addElement(res);
			       }
				}
			   re.destroy();
			   rs.closeRecordStore();
			   RecordStore.deleteRecordStore("GameMIDletDEMOSTORE");
			   rs = RecordStore.openRecordStore("GameMIDletDEMOSTORE", true);
		       for (Enumeration e = temp.elements(); e.hasMoreElements();) {
		    	   String res = (String)e.nextElement();
		    	   rs.addRecord(res.getBytes(),0, res.length());
		    	   
		       }
			   rs.closeRecordStore();
		   }catch(Exception e) {
			   
		   }
	   
	}
   /**
    * Builds an operator id from the MCC and MNC that vendor-specific system properties report and
    * looks it up in vc_option; if several records match, the last one sets number, code and
    * PaymentText.
    */
   public void findOperator() {
	   System.out.println("Start findOperator");
	   String mnc = null;
	   String mcc = null;
	   String[] mncKeys = new String[] {"com.sonyericsson.net.mnc","phone.mnc" };
	   String[] mccKeys = new String[] {"com.sonyericsson.net.mcc","phone.mcc" };
	   // The first key returning a non-null value wins.
	   for(int i = 0; i < mccKeys.length;i++) {
		   mcc = System.getProperty(mccKeys[i]);
		   if(mcc != null) break;
	   }
	   for(int i = 0; i < mncKeys.length;i++) {
		   mnc = System.getProperty(mncKeys[i]);
		   if(mnc != null) break;
	   }
	   String id_oper = mcc + mnc;
      if(id_oper == null) {
         String imsi = System.getProperty("IMSI");
         if (imsi != null) {
	         id_oper = imsi.substring(0,6);
         }
      }
	   if(id_oper != null) {
		   	for(int i = 0; i < vc_option.size(); i++) {
		   		options options = (options) vc_option.elementAt(i);
		   		System.out.println(id_oper.trim() + " " + options.getIdOper());
		   		if(id_oper.trim().equals(options.getIdOper())) {
				   			number = options.getNumber();
				   			code = options.getCode();
				   			PaymentText = options.getPaymentText().trim();
				   			System.out.println("findOperator=" + number + " " + code + " " + PaymentText);
		   		}
		   	}
	   }
   }
    /**
     * Flags a pending repaint, flushes any queued paint, then queues a new one.
     */
    public void repaint_all(){
		isRepaintPending = true;
		serviceRepaints();
		repaint();
	}
     /**
      * Stops the run loop before asking the MIDlet to destroy itself; errors from destroyApp are
      * ignored so notifyDestroyed is still reached.
      */
     public void exit() {
    	 isRun = false;
    	 try{
    	 sg.destroyApp(false);
    	 }catch(Exception e){
    		 
    	 }
         sg.notifyDestroyed();
    	 
    	 }
}
