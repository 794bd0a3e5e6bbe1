/*
 * Hosts many small utilities on one screen, chosen by the integer "tool" extra. onCreate checks
 * that value and calls one builder method, which adds cards, fields, spinners and buttons whose
 * actions read the widgets and write into an output text view. Text tools share perform(), which
 * rejects empty or oversized input and shows any exception message. Online lookups share
 * request(), which runs one HTTP call at a time on a worker thread and posts results back with
 * runOnUiThread. The lifecycle methods start and stop the clock, the sensor listener, the open
 * connection and the exported bitmap, and the destroyed flag keeps late worker threads away from
 * the views.
 */
package com.fenrinia.box;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.houbb.pinyin.util.PinyinHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** All 25 box-native lightweight tools. */
public class MoreToolsActivity extends ScreenActivity implements android.hardware.SensorEventListener {
/**
 * Runs the world-clock tick on the main thread; onDestroy clears every callback it holds.
 */
final Handler handler=new Handler();
/**
 * Shared random source for shuffling poem lines, picking couplets and drawing password characters.
 */
final java.security.SecureRandom random=new java.security.SecureRandom();
/**
 * Index into Data.NAMES taken from the intent; valid tools start at 25, so tool-25 indexes
 * MoreTools.NOTES and MoreTools.STEPS.
 */
int tool;
/**
 * Set only by world(); onResume starts the clock tick only when this is non-null.
 */
TextView clockOutput;
Drawing drawing;
/**
 * Connection of the lookup in flight, or null; request() refuses to start another while it is set,
 * and onDestroy disconnects it.
 */
HttpURLConnection active;
/**
 * Button that request() disables while a lookup runs and re-enables in its finally block.
 */
TextView busyButton;
/**
 * Written on the main thread in onDestroy and read by worker threads, which is why it is volatile.
 */
volatile boolean destroyed;
Meter meter;

@Override public void onCreate(Bundle saved){
 super.onCreate(saved);
 // The default of 25 opens the translator when the extra is missing.
 tool=getIntent().getIntExtra("tool",25);
 // Out-of-range values close the screen before any array is indexed with tool.
 if(tool<25||tool>=Data.NAMES.length){finish();return;}
 // The info action opens article tool+4; for example, tool 25 opens article 29.
 setup(Data.NAMES[tool],"黑猫盒子 · 实用工具");headerAction("info",()->Data.article(this,tool+4));
 // Tools 33 and 34 share sensor(), and 35 to 37 share query(); those methods branch on tool
 // themselves.
 switch(tool){
  case 25:translate();break;case 26:paint();break;case 27:textOperation("转换为数字",ToolMath::chineseNumber);break;
  case 28:poem();break;case 29:couplet();break;case 30:symbols();break;case 31:textOperation("转换拼音",this::pinyin);break;
  case 32:ruler();break;case 33:case 34:sensor();break;case 35:case 36:case 37:query();break;
  case 38:textOperation("统计字数",ToolMath::count);break;case 39:password();break;case 40:bmi();break;
  case 41:radix();break;case 42:percent();break;case 43:timestamp();break;case 44:color();break;
  case 45:world();break;case 46:age();break;case 47:dedupe();break;case 48:json();break;case 49:base64();break;
 }
 // Added after the switch, so the usage-notes card sits below each tool's own cards.
 paragraph(card("使用提示"),MoreTools.NOTES[tool-25]);
}
/**
 * Registers the accelerometer, plus the magnetometer for the compass (tool 34), only after
 * sensor() has found them; a compass without a magnetometer registers nothing. Calling
 * clockTick.run directly shows the clock at once and schedules the next tick.
 */
@Override protected void onResume(){super.onResume();if(sensors!=null&&accelerometer!=null&&(tool!=34||magnetic!=null)){sensors.registerListener(this,accelerometer,SensorManager.SENSOR_DELAY_UI);if(tool==34)sensors.registerListener(this,magnetic,SensorManager.SENSOR_DELAY_UI);}if(clockOutput!=null)clockTick.run();}
/**
 * Stops the clock from posting while the screen is hidden; removing the sensor listener pairs with
 * the registration in onResume.
 */
@Override protected void onPause(){handler.removeCallbacks(clockTick);if(sensors!=null)sensors.unregisterListener(this);super.onPause();}
/**
 * destroyed is set first, so worker threads that finish later skip their UI updates; removing all
 * callbacks also drops any pending clock tick.
 */
@Override protected void onDestroy(){destroyed=true;handler.removeCallbacksAndMessages(null);if(sensors!=null)sensors.unregisterListener(this);if(active!=null)active.disconnect();if(export!=null)export.recycle();super.onDestroy();}

/**
 * Number fields accept signed decimals and show at most 2 lines; text fields are multi-line with
 * up to 8 visible lines.
 */
EditText input(LinearLayout parent,String hint,String initial,boolean number){EditText e=field(parent,hint,initial,number?InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED:InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);e.setMaxLines(number?2:8);return e;}
/**
 * Made selectable so results can be copied by hand; the placeholder stays until the first result
 * replaces it.
 */
TextView output(LinearLayout parent){TextView t=Ui.text(this,"结果会显示在这里",15,Ui.INK,false);t.setTextIsSelectable(true);t.setLineSpacing(Ui.d(this,4),1);Ui.pad(t,0,16,0,12);parent.addView(t);return t;}
/**
 * Spinner item positions follow the order of values, and callers use those positions directly as
 * array indices.
 */
Spinner choose(LinearLayout parent,String...values){Spinner s=new Spinner(this);s.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,values));parent.addView(s,Ui.lp(this,-1,48));return s;}
/**
 * The clip is labelled with the current tool's name.
 */
void copy(String text){((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(Data.NAMES[tool],text));toast("已复制");}
/**
 * A text transformation that may throw; perform() shows the exception's message as the error.
 */
interface Transform{String apply(String input)throws Exception;}
/**
 * Input that is blank after trimming, or longer than 100000 characters, fails before the transform
 * runs. Any exception, including one thrown by the transform, is shown as 无法处理 followed by its
 * message, or by a generic hint when the message is null.
 */
void perform(TextView output,Transform transform,String input){try{if(input.trim().isEmpty())throw new IllegalArgumentException("请先输入内容");if(input.length()>100000)throw new IllegalArgumentException("内容过长，请分段处理");output.setText(transform.apply(input));}catch(Exception e){output.setText("无法处理："+(e.getMessage()==null?"请检查输入格式":e.getMessage()));}}
/**
 * Generic one-field card used by tools 27, 31 and 38; its button passes the field's current text
 * through perform().
 */
void textOperation(String button,Transform transform){LinearLayout c=card(Data.NAMES[tool]);paragraph(c,MoreTools.STEPS[tool-25]);
 // Tool 27 gets a hint showing a money amount written in formal Chinese numerals.
 EditText in=input(c,tool==27?"例如：壹万贰仟叁佰肆拾伍元陆角柒分":"输入或粘贴文字","",false);TextView out=output(c);action(c,button,true,()->perform(out,transform,in.getText().toString()));}
/**
 * Pinyin conversion for tool 31, delegated entirely to the library.
 */
String pinyin(String value)throws Exception{return PinyinHelper.toPinyin(value);}

/* Online translation and query */
void translate(){LinearLayout c=card("想读懂哪句话？");EditText in=input(c,"输入待翻译文字（最多2000字）","",false);Spinner to=choose(c,"译为中文","译为英语","译为日语","译为韩语");TextView out=output(c);busyButton=Ui.button(this,"开始翻译",true,()->{String text=in.getText().toString().trim();if(text.isEmpty()||text.length()>2000){toast("请输入1～2000字");return;}String[]codes={"zh-CHS","en","ja","ko"};request(out,"https://60s.viki.moe/v2/fanyi?from=auto&to="+codes[to.getSelectedItemPosition()]+"&text="+encode(text),json->json.getJSONObject("data").getJSONObject("target").getString("text")+"\n\n来源：60s API 翻译服务");});c.addView(busyButton,Ui.lp(this,-1,44));paragraph(c,"点击翻译后，文字将发送到在线翻译服务。");}
/**
 * Percent-encodes text as UTF-8 for use as a query parameter; if encoding throws, it returns an
 * empty string.
 */
static String encode(String text){try{return java.net.URLEncoder.encode(text,"UTF-8");}catch(Exception e){return "";}}
/**
 * Runs one lookup at a time: while active is set it only shows a toast. The worker uses a 12 s
 * connect and 18 s read timeout, treats any status but 200 as failure, and reads the body in
 * 2048-char chunks, giving up past 1,000,000 characters. A top-level "code" other than 200, or
 * blank text from the reader, also fails. Every failure is logged and shown as one fixed message.
 * The finally block disconnects, clears active and re-enables the button. No UI update happens
 * once destroyed is set.
 */
void request(TextView output,String address,JsonResult result){if(active!=null){toast("正在查询，请稍候");return;}output.setText("正在查询…");if(busyButton!=null)busyButton.setEnabled(false);new Thread(()->{HttpURLConnection connection=null;try{connection=(HttpURLConnection)new URL(address).openConnection();active=connection;if(destroyed)return;connection.setConnectTimeout(12000);connection.setReadTimeout(18000);connection.setRequestProperty("User-Agent","FenriniaBox/9.1.8");int code=connection.getResponseCode();if(code!=200)throw new IOException("HTTP "+code);StringBuilder body=new StringBuilder();try(java.io.Reader reader=new java.io.InputStreamReader(connection.getInputStream(),"UTF-8")){char[]buffer=new char[2048];int count;while((count=reader.read(buffer))!=-1){body.append(buffer,0,count);if(body.length()>1000000)throw new IOException("响应过大");}}JSONObject json=new JSONObject(body.toString());if(json.has("code")&&json.optInt("code")!=200)throw new IOException("查询未成功");String text=result.read(json);if(text.trim().isEmpty())throw new IOException("没有查询到结果");runOnUiThread(()->{if(!destroyed)output.setText(text);});}catch(Exception e){android.util.Log.w("FenriniaQuery","Online query failed: "+e.getClass().getSimpleName()+" "+e.getMessage());runOnUiThread(()->{if(!destroyed)output.setText("查询失败，请检查网络或稍后重试。\n未获得有效数据，不显示历史或模拟结果。");});}finally{if(connection!=null)connection.disconnect();active=null;runOnUiThread(()->{if(!destroyed&&busyButton!=null)busyButton.setEnabled(true);});}}, "utility-query").start();}
/**
 * Turns a parsed response into display text; any exception it throws counts as a failed lookup.
 */
interface JsonResult{String read(JSONObject json)throws Exception;}
/**
 * Tool 35 shows a region spinner; tools 36 and 37 show a text field. The final copies exist
 * because the click lambda needs effectively final variables. Fuel prices list each item's name
 * and price description and fail on an empty list. IP lookup treats an empty field as a lookup of
 * the caller's own address and rejects invalid text before any request. Phone lookup never goes
 * online: it needs 1, then a digit 3 to 9, then nine more digits, runs phoneInfo on its own thread
 * and returns before request().
 */
void query(){LinearLayout c=card(Data.NAMES[tool]);paragraph(c,MoreTools.STEPS[tool-25]);EditText number=null;Spinner region=null;if(tool==35)region=choose(c,"天津","北京","上海","重庆","河北","河南","山东","山西","陕西","辽宁","吉林","黑龙江","江苏","浙江","安徽","福建","江西","湖北","湖南","广东","广西","海南","四川","贵州","云南","内蒙古","宁夏","甘肃","青海","西藏","新疆");else number=input(c,tool==36?"输入IP，留空查询当前公网IP":"输入大陆11位手机号码","",false);TextView out=output(c);EditText finalNumber=number;Spinner finalRegion=region;busyButton=Ui.button(this,"查询",true,()->{String value=finalNumber==null?"":finalNumber.getText().toString().trim();String address;JsonResult result;if(tool==35){address="https://60s.viki.moe/v2/fuel-price?region="+encode(finalRegion.getSelectedItem().toString());result=json->{JSONObject data=json.getJSONObject("data");JSONArray items=data.getJSONArray("items");if(items.length()==0)throw new IOException();StringBuilder b=new StringBuilder(data.getString("region")+" · 参考油价\n\n");for(int i=0;i<items.length();i++){JSONObject item=items.getJSONObject(i);b.append(item.getString("name")).append("：").append(item.getString("price_desc")).append('\n');}return b+"\n来源：60s API / 汽油价格网\n更新时间："+data.getString("updated")+"\n以加油站挂牌价为准";};}else if(tool==36){if(!value.isEmpty()&&!validIp(value)){toast("请输入有效IPv4或IPv6地址");return;}address="https://api.ip.sb/geoip"+(value.isEmpty()?"":"/"+value);result=json->{if(!json.has("ip"))throw new IOException();return "IP："+json.getString("ip")+"\n地区："+json.optString("country")+" "+json.optString("region")+" "+json.optString("city")+"\n运营商："+json.optString("isp","未提供")+"\n时区："+json.optString("timezone","未提供")+"\n\n来源：IP.SB\n归属信息不代表实时位置";};}else{if(!value.matches("1[3-9][0-9]{9}")){toast("请输入大陆11位手机号码");return;}out.setText("正在查询…");new Thread(()->{try{String info=phoneInfo(value);runOnUiThread(()->{if(!destroyed)out.setText(info);});}catch(Exception e){runOnUiThread(()->{if(!destroyed)out.setText("号段库未收录该号码，请检查输入。");});}},"offline-phone").start();return;}request(out,address,result);});c.addView(busyButton,Ui.lp(this,-1,44));}
/**
 * Parses the number as Chinese and rejects numbers the library says are invalid. It then looks up
 * the region and the original carrier from the library's offline data, in Chinese, and replaces an
 * empty description with a "not provided" note. Ported numbers can differ from the carrier shown,
 * as the output text says.
 */
static String phoneInfo(String number)throws Exception{com.google.i18n.phonenumbers.PhoneNumberUtil util=com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();com.google.i18n.phonenumbers.Phonenumber.PhoneNumber parsed=util.parse(number,"CN");if(!util.isValidNumber(parsed))throw new IllegalArgumentException();String region=com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder.getInstance().getDescriptionForNumber(parsed,java.util.Locale.CHINA);String carrier=com.google.i18n.phonenumbers.PhoneNumberToCarrierMapper.getInstance().getNameForNumber(parsed,java.util.Locale.CHINA);return "号码："+number+"\n归属："+(region.isEmpty()?"号段库未提供":region)+"\n初始运营商："+(carrier.isEmpty()?"号段库未提供":carrier)+"\n\n来源：Google libphonenumber 本地号段库\n不联网、不拨号、不发短信。携号转网后可能变化。";}
static boolean validIp(String value){try{if(value.contains(":")){if(!value.matches("[0-9a-fA-F:.]+"))return false;return java.net.InetAddress.getByName(value) instanceof java.net.Inet6Address;}String[]parts=value.split("\\.",-1);if(parts.length!=4)return false;for(String part:parts){if(!part.matches("[0-9]{1,3}")||Integer.parseInt(part)>255)return false;}return true;}catch(Exception e){return false;}}

/* Offline generators */
void poem(){LinearLayout c=card("把名字写进诗里");EditText name=input(c,"2～8个汉字，如：黑猫盒子","",false);Spinner style=choose(c,"山水清风","温柔祝福","逐梦远行");TextView out=output(c);action(c,"生成藏头诗",true,()->{String n=name.getText().toString().trim();if(!n.matches("[\\u4e00-\\u9fff]{2,8}")){toast("请输入2～8个汉字");return;}String[][]lines={{"映青山月色柔","随流水到云边","入清风花满楼","临碧水听松声","照江天一叶舟","伴星河入梦来","向晴川寻旧友","落庭前春意浓"},{"送春风到小楼","携暖意伴君行","愿此生常自在","与花开共岁新","寄明月报平安","待良辰把酒欢","盼晴光铺锦路","许心愿岁岁安"},{"向长空逐远帆","行万里看山川","踏晨光追绮梦","怀壮志赴新程","越重山见海天","携星火照征途","破长风心不改","揽云霞共月明"}};StringBuilder poem=new StringBuilder();java.util.List<String>pool=new java.util.ArrayList<>(java.util.Arrays.asList(lines[style.getSelectedItemPosition()]));java.util.Collections.shuffle(pool,random);for(int i=0;i<n.length();i++)poem.append(n.charAt(i)).append(pool.get(i)).append(i==n.length()-1?"。":"，").append('\n');out.setText(poem.toString().trim());});}
/**
 * groups is indexed as [theme][one of three sets][upper line, lower line, horizontal scroll]. Each
 * press picks one set of the selected theme at random.
 */
void couplet(){LinearLayout c=card("一副好联，一份心意");Spinner theme=choose(c,"春节迎新","开业大吉","乔迁新居","学业有成");TextView out=output(c);String[][][]groups={{{"春风送暖千家喜","瑞雪迎祥万户新","喜迎新春"},{"一院春光添锦绣","满门福气报平安","福满人间"},{"梅开五福春常在","竹报三多岁更新","春和景明"}},{{"四海财源通宝地","八方喜气聚华堂","开业大吉"},{"诚信经营赢百客","勤劳创业启千祥","生意兴隆"},{"迎来百业千重锦","开拓宏图万里春","鹏程万里"}},{{"门迎晓日财源广","户纳春风吉庆多","乔迁之喜"},{"新居焕彩添春色","福地生辉映吉祥","安居乐业"},{"庭前花发迎新主","院内莺歌报好春","瑞气盈门"}},{{"书山有路勤为径","学海无涯苦作舟","学无止境"},{"勤读诗书开眼界","常修品德润心田","志存高远"},{"笔底风云书壮志","胸中锦绣绘宏图","金榜题名"}}};action(c,"生成对联",true,()->{String[]set=groups[theme.getSelectedItemPosition()][random.nextInt(3)];out.setText("上联："+set[0]+"\n下联："+set[1]+"\n横批："+set[2]);});}
/**
 * fill rebuilds the grid in rows of four equal-width cells, so the last row may be shorter. The
 * fifth group has 24 symbols (6 rows) and the others have 20 (5 rows). It runs once directly and
 * again on every spinner selection, and each cell copies its own symbol.
 */
void symbols(){LinearLayout c=card("点一下，复制喜欢的符号");Spinner group=choose(c,"常用符号","箭头","数学","星形与爱心","装饰符号");String[][]data={{"©","®","™","℃","℉","°","¥","€","£","§","※","•","…","—","✓","✕","☑","☒","☀","☁"},{"←","↑","→","↓","↔","↕","↖","↗","↙","↘","⇐","⇒","⇔","➜","➤","↩","↪","⇧","⇩","⤴"},{"±","×","÷","≠","≈","≤","≥","∞","√","∑","∏","∫","π","∂","∈","∩","∪","⊂","∅","‰"},{"★","☆","✦","✧","✩","✪","✫","✬","✭","✮","♥","♡","❤","❥","❦","✿","❀","❁","❃","❋"},{"「","」","『","』","【","】","〔","〕","〈","〉","《","》","〘","〙","◆","◇","●","○","■","□","▲","△","♠","♣"}};LinearLayout grid=Ui.col(this);c.addView(grid);Runnable fill=()->{grid.removeAllViews();String[]values=data[group.getSelectedItemPosition()];for(int index=0;index<values.length;index+=4){LinearLayout row=Ui.row(this);for(int offset=index;offset<Math.min(index+4,values.length);offset++){String value=values[offset];TextView cell=Ui.text(this,value,24,Ui.PURPLE,false);cell.setGravity(Gravity.CENTER);Ui.round(cell,0xfff5f2ff,10);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,Ui.d(this,52),1);lp.setMargins(Ui.d(this,3),Ui.d(this,3),Ui.d(this,3),Ui.d(this,3));row.addView(cell,lp);cell.setOnClickListener(v->copy(value));}grid.addView(row);}};group.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){public void onItemSelected(android.widget.AdapterView<?>p,View v,int pos,long id){fill.run();}public void onNothingSelected(android.widget.AdapterView<?>p){}});fill.run();}
void password(){LinearLayout c=card("定制你的随机密码");EditText length=input(c,"长度（8～64）","16",true);String[]sets={"ABCDEFGHJKLMNPQRSTUVWXYZ","abcdefghijkmnopqrstuvwxyz","0123456789","!@#$%^&*()-_=+?"};CheckBox[]boxes=new CheckBox[4];for(int i=0;i<4;i++){boxes[i]=new CheckBox(this);boxes[i].setText(new String[]{"大写字母","小写字母","数字","特殊符号"}[i]);boxes[i].setChecked(i<3);c.addView(boxes[i]);}TextView out=output(c);action(c,"生成密码",true,()->{try{int size=Integer.parseInt(length.getText().toString());if(size<8||size>64)throw new Exception();java.util.List<Character>chars=new java.util.ArrayList<>();StringBuilder all=new StringBuilder();for(int i=0;i<sets.length;i++)if(boxes[i].isChecked()){all.append(sets[i]);chars.add(sets[i].charAt(random.nextInt(sets[i].length())));}if(all.length()==0)throw new Exception();while(chars.size()<size)chars.add(all.charAt(random.nextInt(all.length())));java.util.Collections.shuffle(chars,random);StringBuilder result=new StringBuilder();for(char ch:chars)result.append(ch);out.setText(result);}catch(Exception ignored){toast("长度需为8～64，至少勾选一种字符");}});}
/**
 * Parses a trimmed double. "NaN" and "Infinity" parse successfully, so they are rejected here to
 * keep later arithmetic finite.
 */
double value(EditText field){double number=Double.parseDouble(field.getText().toString().trim());if(!Double.isFinite(number))throw new IllegalArgumentException();return number;}
/**
 * Height must be 50 to 260 cm and weight 10 to 500 kg, and BMI = kg / m². For example, 170 cm and
 * 65 kg give 65 / 1.7² = 22.49, which is below the 24 cutoff. The other cutoffs are 18.5 and 28.
 */
void bmi(){LinearLayout c=card("身高与体重");EditText height=input(c,"身高（厘米）","",true);EditText weight=input(c,"体重（千克）","",true);TextView out=output(c);action(c,"计算BMI",true,()->{try{double h=value(height),w=value(weight);if(h<50||h>260||w<10||w>500)throw new Exception();double bmi=w/((h/100.0)*(h/100.0));out.setText(String.format(Locale.CHINA,"BMI：%.2f\n成人参考：%s",bmi,bmi<18.5?"偏低":bmi<24?"常用正常范围":bmi<28?"超重范围":"肥胖范围"));}catch(Exception ignored){toast("请检查身高和体重");}});}
/**
 * Only the two bases (2 to 36) are checked here; parsing and converting the value is left to
 * ToolMath.radix, and its exceptions lead to the same toast.
 */
void radix(){LinearLayout c=card("整数进制转换");EditText value=input(c,"待转换整数","",false);EditText from=input(c,"原进制（2～36）","10",true);EditText to=input(c,"目标进制（2～36）","16",true);TextView out=output(c);action(c,"转换",true,()->{try{int rawFrom=Integer.parseInt(from.getText().toString()),rawTo=Integer.parseInt(to.getText().toString());if(rawFrom<2||rawFrom>36||rawTo<2||rawTo>36)throw new Exception();out.setText(ToolMath.radix(value.getText().toString(),rawFrom,rawTo));}catch(Exception ignored){toast("请检查数字格式和进制范围");}});}
/**
 * Mode 0 computes A/B×100, needs B≠0 and appends %. Mode 1 computes A×B/100. Mode 2 computes
 * A×(1+B/100), where a negative B gives a decrease; for example, A=200 and B=-15 give 170.
 */
void percent(){LinearLayout c=card("百分比计算");Spinner mode=choose(c,"A占B的百分之几","A的B%是多少","A按B%增加 / 减少");EditText a=input(c,"数值 A","",true);EditText b=input(c,"数值 B / 百分比 B","",true);TextView out=output(c);action(c,"计算",true,()->{try{double x=value(a),y=value(b);int m=mode.getSelectedItemPosition();if(m==0&&y==0)throw new Exception();double result=m==0?x/y*100:m==1?x*y/100:x*(1+y/100);out.setText(ToolMath.format(result)+(m==0?"%":""));}catch(Exception ignored){toast("请检查数值，分母不能为零");}});}
/**
 * Non-lenient, so an impossible value such as the 30th of February fails to parse instead of
 * rolling into the next month. A new formatter is made on every call.
 */
java.text.SimpleDateFormat dateFormat(){java.text.SimpleDateFormat f=new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);f.setLenient(false);return f;}
/**
 * In seconds mode, the input is scaled with multiplyExact, so overflow throws and lands in the
 * toast instead of wrapping. The bounds match the year 1 to 9999 range named in the toast. The
 * reverse direction first requires the exact pattern, then parses in the default time zone;
 * seconds mode drops milliseconds by integer division. The fill button uses whichever unit is
 * selected.
 */
void timestamp(){LinearLayout c=card("时间戳与本地日期");paragraph(c,"当前时区："+TimeZone.getDefault().getID());Spinner units=choose(c,"秒时间戳","毫秒时间戳");EditText field=input(c,"时间戳整数或 yyyy-MM-dd HH:mm:ss","",false);TextView out=output(c);action(c,"时间戳 → 日期",true,()->{try{long epoch=Long.parseLong(field.getText().toString().trim());if(units.getSelectedItemPosition()==0)epoch=Math.multiplyExact(epoch,1000);if(epoch<-62135596800000L||epoch>253402300799000L)throw new Exception();out.setText(dateFormat().format(new Date(epoch)));}catch(Exception ignored){toast("请输入有效时间戳（公元1～9999年）");}});action(c,"日期 → 时间戳",false,()->{try{String text=field.getText().toString().trim();if(!text.matches("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}"))throw new Exception();long time=dateFormat().parse(text).getTime();out.setText(String.valueOf(units.getSelectedItemPosition()==0?time/1000:time));}catch(Exception ignored){toast("日期格式应为 yyyy-MM-dd HH:mm:ss");}});action(c,"填入当前时间戳",false,()->{long now=System.currentTimeMillis();field.setText(String.valueOf(units.getSelectedItemPosition()==0?now/1000:now));});}
/**
 * HEX to RGB strips every '#', needs exactly six hex digits, and writes the components into the
 * RGB field and the swatch. RGB to HEX splits on ASCII commas, full-width commas or spaces, needs
 * three integers from 0 to 255, and prints upper-case two-digit hex. For example, 124,77,255 gives
 * #7C4DFF.
 */
void color(){LinearLayout c=card("颜色值互转");EditText hex=input(c,"HEX，如 #7C4DFF","#7C4DFF",false);EditText rgb=input(c,"RGB，如 124,77,255","124,77,255",false);View sample=new View(this);Ui.round(sample,Ui.PURPLE,12);c.addView(sample,Ui.lp(this,-1,70));TextView out=output(c);action(c,"HEX → RGB",true,()->{try{String raw=hex.getText().toString().replace("#","").trim();if(!raw.matches("[0-9a-fA-F]{6}"))throw new Exception();int color=Color.parseColor("#"+raw);rgb.setText(Color.red(color)+","+Color.green(color)+","+Color.blue(color));Ui.round(sample,color,12);out.setText("RGB("+rgb.getText()+")");}catch(Exception ignored){toast("请输入六位HEX颜色");}});action(c,"RGB → HEX",false,()->{try{String[]p=rgb.getText().toString().split("[,， ]+");if(p.length!=3)throw new Exception();int r=Integer.parseInt(p[0]),g=Integer.parseInt(p[1]),blue=Integer.parseInt(p[2]);if(r<0||r>255||g<0||g>255||blue<0||blue>255)throw new Exception();String hexValue=String.format(Locale.US,"#%02X%02X%02X",r,g,blue);hex.setText(hexValue);Ui.round(sample,Color.rgb(r,g,blue),12);out.setText(hexValue);}catch(Exception ignored){toast("RGB各分量需为0～255整数");}});}
/**
 * The name and zone arrays are parallel. One shared Date makes every city show the same instant,
 * and each formatter set to its zone prints the zone abbreviation with z.
 */
String worldTimes(){String[]names={"北京","东京","新加坡","伦敦","巴黎","纽约","洛杉矶","悉尼"};String[]zones={"Asia/Shanghai","Asia/Tokyo","Asia/Singapore","Europe/London","Europe/Paris","America/New_York","America/Los_Angeles","Australia/Sydney"};StringBuilder b=new StringBuilder();Date now=new Date();for(int i=0;i<names.length;i++){java.text.SimpleDateFormat f=new java.text.SimpleDateFormat("MM-dd  HH:mm:ss  z",Locale.US);f.setTimeZone(TimeZone.getTimeZone(zones[i]));b.append(names[i]).append("\n").append(f.format(now)).append("\n\n");}return b.toString().trim();}
/**
 * Only stores the output view; onResume, which runs after onCreate, starts the ticking.
 */
void world(){clockOutput=output(card("世界此刻"));}
/**
 * Redraws the clock and posts itself again one second later; onPause removes it and onResume
 * restarts it.
 */
final Runnable clockTick=new Runnable(){public void run(){if(clockOutput!=null)clockOutput.setText(worldTimes());handler.postDelayed(this,1000);}};

/**
 * The birth date lives in a one-element array so the lambdas can replace it; it starts 20 years
 * before today. The picker cannot go past now. On dismiss, the label is refreshed by searching for
 * the child whose text starts with the prefix, because the click lambda is built before picker
 * exists. Period supplies years, months and days, and ChronoUnit.DAYS the total. For example, a
 * date one year and one day ago gives 1 周岁, 1 年 0 个月 1 天, and 366 or 367 days.
 */
void age(){LinearLayout c=card("从出生到今天");LocalDate[]birth={LocalDate.now().minusYears(20)};TextView picker=Ui.button(this,"出生日期："+birth[0],false,()->{LocalDate d=birth[0];DatePickerDialog dialog=new DatePickerDialog(this,(view,year,month,day)->birth[0]=LocalDate.of(year,month+1,day),d.getYear(),d.getMonthValue()-1,d.getDayOfMonth());dialog.getDatePicker().setMaxDate(System.currentTimeMillis());dialog.setOnDismissListener(dismissed->{for(int i=0;i<c.getChildCount();i++){View child=c.getChildAt(i);if(child instanceof TextView&&((TextView)child).getText().toString().startsWith("出生日期："))((TextView)child).setText("出生日期："+birth[0]);}});dialog.show();});c.addView(picker,Ui.lp(this,-1,48));TextView out=output(c);action(c,"计算年龄",true,()->{LocalDate b=birth[0],today=LocalDate.now();if(b.isAfter(today)){toast("生日不能晚于今天");return;}Period p=Period.between(b,today);out.setText(p.getYears()+" 周岁\n"+p.getYears()+" 年 "+p.getMonths()+" 个月 "+p.getDays()+" 天\n共 "+java.time.temporal.ChronoUnit.DAYS.between(b,today)+" 天");});}

/* Text tools */
void dedupe(){LinearLayout c=card("按行去重，保留原顺序");EditText text=input(c,"每行一项","",false);CheckBox trim=new CheckBox(this),blank=new CheckBox(this);trim.setText("忽略行首尾空白");trim.setChecked(true);blank.setText("忽略空行");blank.setChecked(true);c.addView(trim);c.addView(blank);TextView out=output(c);action(c,"去除重复行",true,()->{String[]lines=text.getText().toString().split("\\R",-1);LinkedHashSet<String> kept=new LinkedHashSet<>();for(String line:lines){if(trim.isChecked())line=line.trim();if(blank.isChecked()&&line.trim().isEmpty())continue;kept.add(line);}out.setText(TextUtils.join("\n",kept));toast("原 "+lines.length+" 行 → "+kept.size()+" 行");});}
/**
 * One loop makes both buttons: p=true pretty-prints with an indent of 2 and is the primary button,
 * and p=false prints compactly. validateJson first runs a strict pass with a nesting limit;
 * JSONTokener then builds the value. Content after the first value, or a top-level scalar, raises
 * an error that perform() shows.
 */
void json(){LinearLayout c=card("JSON整理与校验");EditText in=input(c,"输入JSON对象或数组","",false);TextView out=output(c);boolean[]pretty={true,false};for(boolean p:pretty){action(c,p?"格式化":"压缩",p,()->perform(out,value->{validateJson(value);JSONTokener tokenizer=new JSONTokener(value);Object parsed=tokenizer.nextValue();if(tokenizer.nextClean()!='\0')throw new IllegalArgumentException("JSON结尾有多余内容");if(parsed instanceof JSONObject)return p?((JSONObject)parsed).toString(2):parsed.toString();if(parsed instanceof JSONArray)return p?((JSONArray)parsed).toString(2):parsed.toString();throw new IllegalArgumentException("请输入JSON对象或数组");},in.getText().toString()));}}
/**
 * Strict parse of exactly one value; anything after it fails.
 */
static void validateJson(String value)throws Exception{try(android.util.JsonReader reader=new android.util.JsonReader(new StringReader(value))){reader.setLenient(false);readJson(reader,0);if(reader.peek()!=android.util.JsonToken.END_DOCUMENT)throw new IllegalArgumentException("JSON结尾有多余内容");}}
/**
 * Walks the token stream recursively and consumes each value without keeping it. Depth rises by
 * one per nested object or array, and more than 100 levels throws. Numbers are read as strings, so
 * their precision never matters here. For example, in [[1]] the 1 is read at depth 2.
 */
static void readJson(android.util.JsonReader reader,int depth)throws Exception{if(depth>100)throw new IllegalArgumentException("嵌套层数过多");switch(reader.peek()){case BEGIN_OBJECT:reader.beginObject();while(reader.hasNext()){reader.nextName();readJson(reader,depth+1);}reader.endObject();break;case BEGIN_ARRAY:reader.beginArray();while(reader.hasNext())readJson(reader,depth+1);reader.endArray();break;case STRING:case NUMBER:reader.nextString();break;case BOOLEAN:reader.nextBoolean();break;case NULL:reader.nextNull();break;default:throw new IllegalArgumentException("JSON语法有误");}}
/**
 * Encoding uses the UTF-8 bytes and NO_WRAP, so the output is one line. Decoding removes all
 * whitespace, then requires standard-alphabet groups of four, with at most one final group padded
 * with = or ==. URL-safe '-' or '_' therefore fails. The decoder reports malformed UTF-8 instead
 * of substituting characters, so non-text bytes show an error through perform().
 */
void base64(){LinearLayout c=card("UTF-8文本编码");EditText in=input(c,"输入文字或Base64","",false);TextView out=output(c);action(c,"编码为Base64",true,()->perform(out,v->android.util.Base64.encodeToString(v.getBytes("UTF-8"),android.util.Base64.NO_WRAP),in.getText().toString()));action(c,"解码为文字",false,()->perform(out,v->{String cleaned=v.replaceAll("\\s","");if(cleaned.length()%4!=0||!cleaned.matches("(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?"))throw new IllegalArgumentException("不是有效的标准Base64文本");byte[] bytes=android.util.Base64.decode(cleaned,android.util.Base64.DEFAULT);return StandardCharsets.UTF_8.newDecoder().onMalformedInput(java.nio.charset.CodingErrorAction.REPORT).decode(java.nio.ByteBuffer.wrap(bytes)).toString();},in.getText().toString()));}

/* Interactive tools */
void paint(){LinearLayout c=card("随手画一点灵感");drawing=new Drawing(this);c.addView(drawing,Ui.lp(this,-1,300));choose(c,"紫色","蓝色","黑色","红色","绿色","橡皮擦（白色）").setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){public void onItemSelected(android.widget.AdapterView<?>p,View v,int pos,long id){drawing.color=new int[]{Ui.PURPLE,0xff3287f4,0xff182035,0xffef5870,0xff25a67d,Color.WHITE}[pos];}public void onNothingSelected(android.widget.AdapterView<?>p){}});SeekBar width=new SeekBar(this);width.setMax(26);width.setProgress(4);c.addView(width);width.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean u){drawing.width=Ui.d(MoreToolsActivity.this,p+2);}public void onStartTrackingTouch(SeekBar s){}public void onStopTrackingTouch(SeekBar s){}});action(c,"撤销上一笔",false,()->drawing.undo());action(c,"清空画布",false,()->new AlertDialog.Builder(this).setMessage("清空当前画布？").setNegativeButton("取消",null).setPositiveButton("清空",(d,i)->{drawing.strokes.clear();drawing.invalidate();}).show());action(c,"保存PNG",true,()->{if(export!=null)export.recycle();export=drawing.bitmap();startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("image/png").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,"黑猫画板-"+System.currentTimeMillis()+".png"),901);});}
/**
 * Snapshot waiting for the document picker; it is recycled after the result arrives or in
 * onDestroy.
 */
Bitmap export;
/**
 * Handles only request 901 while a snapshot is pending. A cancelled picker or a missing Uri skips
 * writing; a null stream or a failed compress gives the failure toast. In every handled case, the
 * bitmap is recycled and cleared.
 */
@Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request==901&&export!=null){if(result==RESULT_OK&&data!=null&&data.getData()!=null){try(OutputStream output=getContentResolver().openOutputStream(data.getData())){if(output==null||!export.compress(Bitmap.CompressFormat.PNG,100,output))throw new IOException();toast("已保存PNG");}catch(Exception e){toast("保存失败，请重试");}}export.recycle();export=null;}}
/**
 * Each stroke is kept as a Path with its own colour and width, so new settings affect only later
 * strokes, and undo just drops the last stroke.
 */
static class Drawing extends View{
 /**
  * current is the stroke under the finger; color and width are applied to the next stroke that
  * starts.
  */
 final List<Stroke>strokes=new ArrayList<>();Stroke current;int color=Ui.PURPLE;float width=5;final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
 Drawing(android.content.Context c){super(c);setBackgroundColor(Color.WHITE);setContentDescription("绘画画布");}
 /**
  * Draws a white background and all strokes at the view's current size, using at least 1×1 so
  * createBitmap never gets a zero dimension before layout.
  */
 Bitmap bitmap(){Bitmap b=Bitmap.createBitmap(Math.max(1,getWidth()),Math.max(1,getHeight()),Bitmap.Config.ARGB_8888);Canvas canvas=new Canvas(b);canvas.drawColor(Color.WHITE);drawStrokes(canvas);return b;}
 /**
  * The single Paint is reconfigured for each stroke; round caps and joins keep thick lines smooth
  * at corners.
  */
 void drawStrokes(Canvas canvas){for(Stroke s:strokes){paint.setColor(s.color);paint.setStyle(Paint.Style.STROKE);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);paint.setStrokeWidth(s.width);canvas.drawPath(s.path,paint);}}
 @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);drawStrokes(canvas);}
 /**
  * On touch-down, the parent is told not to intercept, so scrolling cannot steal the gesture, and
  * a 0.1-pixel segment makes a plain tap draw a dot. Moves extend current; up or cancel ends the
  * stroke and releases the parent. It returns true so the view keeps getting the rest of the
  * gesture.
  */
 @Override public boolean onTouchEvent(MotionEvent event){float x=event.getX(),y=event.getY();switch(event.getActionMasked()){case MotionEvent.ACTION_DOWN:getParent().requestDisallowInterceptTouchEvent(true);current=new Stroke(color,width);current.path.moveTo(x,y);current.path.lineTo(x+.1f,y+.1f);strokes.add(current);break;case MotionEvent.ACTION_MOVE:if(current!=null)current.path.lineTo(x,y);break;case MotionEvent.ACTION_UP:case MotionEvent.ACTION_CANCEL:current=null;getParent().requestDisallowInterceptTouchEvent(false);break;}invalidate();return true;}
 /**
  * On an empty list, this only redraws.
  */
 void undo(){if(!strokes.isEmpty())strokes.remove(strokes.size()-1);invalidate();}
}
/**
 * Holds the colour and width copied at touch-down, together with the path being built.
 */
static class Stroke{Path path=new Path();int color;float width;Stroke(int c,float w){color=c;width=w;}}
/**
 * The scale is kept in the "extra_tools" preferences. Progress 0 to 150 maps to a factor of .5 +
 * p/100, so 0.5 to 2.0, and the initial progress reverses that mapping; a saved 1.2 gives progress
 * 70. The listener is attached after setProgress, so factor and label are set explicitly at the
 * end. The value is saved only when the thumb is released. One millimetre is drawn as ydpi/25.4
 * pixels times the factor.
 */
void ruler(){LinearLayout c=card("屏幕厘米尺");paragraph(c,"请先用实体尺校准，屏幕显示长度才更准确。");Ruler view=new Ruler(this);c.addView(view,Ui.lp(this,-1,350));TextView label=Ui.text(this,"",13,Ui.MUTED,false);c.addView(label);SeekBar scale=new SeekBar(this);scale.setMax(150);android.content.SharedPreferences pref=getSharedPreferences("extra_tools",MODE_PRIVATE);scale.setProgress(Math.round((pref.getFloat("ruler_scale",1f)-.5f)*100));c.addView(scale);scale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean u){view.factor=.5f+p/100f;label.setText(String.format(Locale.CHINA,"校准比例：%.2f×",view.factor));view.invalidate();}public void onStartTrackingTouch(SeekBar s){}public void onStopTrackingTouch(SeekBar s){getSharedPreferences("extra_tools",MODE_PRIVATE).edit().putFloat("ruler_scale",view.factor).apply();}});view.factor=pref.getFloat("ruler_scale",1f);label.setText(String.format(Locale.CHINA,"校准比例：%.2f×",view.factor));}
/* One tick per millimetre, labelled every centimetre. */
static class Ruler extends View{float factor=1;final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);Ruler(android.content.Context c){super(c);}@Override protected void onDraw(Canvas c){c.drawColor(0xfff8f5ff);float mm=getResources().getDisplayMetrics().ydpi/25.4f*factor,top=Ui.d(getContext(),15);int lines=(int)((getHeight()-Ui.d(getContext(),30))/mm);p.setColor(Ui.PURPLE);p.setStrokeWidth(Ui.d(getContext(),1));p.setTextSize(Ui.d(getContext(),13));for(int i=0;i<=lines;i++){float y=top+i*mm;float len=i%10==0?Ui.d(getContext(),65):i%5==0?Ui.d(getContext(),45):Ui.d(getContext(),28);c.drawLine(0,y,len,y,p);if(i%10==0)c.drawText((i/10)+" cm",len+Ui.d(getContext(),10),y+Ui.d(getContext(),5),p);}}}
/**
 * Builds the meter (compass mode for tool 34) and looks up both sensors, reporting any that are
 * missing; registration waits for onResume. On the level, the button toggles a custom zero:
 * turning it on stores the last angles as offsets, and turning it off resets them to 0. sensorText
 * is assigned last and is what onSensorChanged writes to.
 */
void sensor(){LinearLayout c=card(tool==33?"平放手机，观察气泡":"平放手机，屏幕上沿指向前方");meter=new Meter(this,tool==34);c.addView(meter,Ui.lp(this,-1,240));TextView out=output(c);sensors=(SensorManager)getSystemService(SENSOR_SERVICE);accelerometer=sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);magnetic=sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);if(accelerometer==null||(tool==34&&magnetic==null))out.setText("设备缺少所需传感器，无法测量。");else out.setText("等待传感器读数…");if(tool==33)action(c,"设当前为零点 / 恢复基准",true,()->{zero=!zero;zeroX=zero?lastX:0;zeroY=zero?lastY:0;});else paragraph(c,"显示磁北方向。受磁场干扰时请远离金属，并缓慢画八字校准。");sensorText=out;}
/**
 * gravity and field hold copies of each sensor's latest values; lastX and lastY are tilt angles
 * before the zero offsets are subtracted.
 */
android.hardware.SensorManager sensors;Sensor accelerometer,magnetic;TextView sensorText;float[] gravity,field;float lastX,lastY,zeroX,zeroY;boolean zero;
/**
 * Shows a calibration hint only when the compass's magnetometer becomes unreliable; the next
 * reading overwrites it.
 */
@Override public void onAccuracyChanged(Sensor s,int a){if(tool==34&&s.getType()==Sensor.TYPE_MAGNETIC_FIELD&&a==SensorManager.SENSOR_STATUS_UNRELIABLE)sensorText.setText("磁场精度较低，请画八字校准并远离金属");}
/**
 * Values are cloned so stored readings outlive the event, and nothing happens until an
 * accelerometer reading exists. Level: the gravity axes are rotated to match the screen, then each
 * tilt is atan2(axis, magnitude of the other two) in degrees. Lying flat at (0,0,9.8) gives 0° and
 * 0°, while (9.8,0,0) gives +90° sideways. Compass: it needs both readings and a rotation matrix,
 * remaps the axes for rotation, normalises the azimuth to 0 to 360, and rounds it to one of eight
 * 45° sectors. For example, 350° rounds to 8, and 8 mod 8 = 0 gives 北.
 */
@Override public void onSensorChanged(SensorEvent event){int type=event.sensor.getType();float[]values=event.values;if(type==Sensor.TYPE_ACCELEROMETER)gravity=values.clone();else field=values.clone();if(gravity==null)return;int rotation=getWindowManager().getDefaultDisplay().getRotation();if(tool==33){float ox=gravity[0],oy=gravity[1],oz=gravity[2];switch(rotation){case Surface.ROTATION_90:float swap=ox;ox=-oy;oy=swap;break;case Surface.ROTATION_180:ox=-ox;oy=-oy;break;case Surface.ROTATION_270:swap=oy;oy=-ox;ox=swap;break;}lastX=(float)Math.toDegrees(Math.atan2(ox,Math.sqrt(oy*oy+oz*oz)));lastY=(float)Math.toDegrees(Math.atan2(oy,Math.sqrt(ox*ox+oz*oz)));meter.x=lastX-zeroX;meter.y=lastY-zeroY;sensorText.setText(String.format(Locale.CHINA,"横向：%+.1f°    纵向：%+.1f°%s",meter.x,meter.y,zero?"\n已使用自定义零点":""));meter.invalidate();}else if(field!=null){float[]rotationMatrix=new float[9],adjusted=new float[9],result=new float[3];if(!SensorManager.getRotationMatrix(rotationMatrix,null,gravity,field))return;int xAxis,yAxis;switch(rotation){case Surface.ROTATION_90:xAxis=SensorManager.AXIS_Y;yAxis=SensorManager.AXIS_MINUS_X;break;case Surface.ROTATION_180:xAxis=SensorManager.AXIS_MINUS_X;yAxis=SensorManager.AXIS_MINUS_Y;break;case Surface.ROTATION_270:xAxis=SensorManager.AXIS_MINUS_Y;yAxis=SensorManager.AXIS_X;break;default:xAxis=SensorManager.AXIS_X;yAxis=SensorManager.AXIS_Y;break;}SensorManager.remapCoordinateSystem(rotationMatrix,xAxis,yAxis,adjusted);SensorManager.getOrientation(adjusted,result);float azimuth=((float)Math.toDegrees(result[0])+360)%360;meter.x=azimuth;meter.invalidate();String[]names={"北","东北","东","东南","南","西南","西","西北"};String dir=names[Math.round(azimuth/45f)%8];sensorText.setText(String.format(Locale.CHINA,"%s  %.0f°\n磁北方向",dir,azimuth));}}
/**
 * For the level, the bubble rises to the raised side (right for x > 0, up for y > 0), at 30° per
 * radius, clamped to 0.7 r. It turns green when both angles are within 1°. For the compass, the
 * arrow is rotated by minus the azimuth so it points north.
 */
static class Meter extends View{float x,y;final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);boolean compass;Meter(android.content.Context c,boolean compass){super(c);this.compass=compass;}@Override protected void onDraw(Canvas c){float cx=getWidth()/2f,cy=getHeight()/2f,r=Math.min(cx,cy)*.78f;p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(Ui.d(getContext(),2));p.setColor(0xffddd5f5);c.drawCircle(cx,cy,r,p);c.drawLine(cx-r,cy,cx+r,cy,p);c.drawLine(cx,cy-r,cx,cy+r,p);if(compass){p.setTextSize(Ui.d(getContext(),16));p.setTextAlign(Paint.Align.CENTER);p.setStyle(Paint.Style.FILL);p.setColor(Ui.MUTED);c.drawText("N",cx,cy-r-10,p);c.drawText("S",cx,cy+r+23,p);c.drawText("W",cx-r-14,cy+5,p);c.drawText("E",cx+r+14,cy+5,p);c.save();c.rotate(-x,cx,cy);p.setColor(Ui.PURPLE);Path arrow=new Path();arrow.moveTo(cx,cy-r*.8f);arrow.lineTo(cx-r*.16f,cy+r*.2f);arrow.lineTo(cx+r*.16f,cy+r*.2f);arrow.close();c.drawPath(arrow,p);c.restore();}else{p.setStyle(Paint.Style.STROKE);c.drawCircle(cx,cy,r*.24f,p);p.setStyle(Paint.Style.FILL);p.setColor(Math.abs(x)<1&&Math.abs(y)<1?0xff20ad91:Ui.PURPLE);float max=r*.7f;float dx=Math.max(-max,Math.min(max,x/30*r));float dy=Math.max(-max,Math.min(max,-y/30*r));c.drawCircle(cx+dx,cy+dy,r*.17f,p);}}}
}
