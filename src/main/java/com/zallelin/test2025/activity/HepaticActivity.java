/*
 * Builds a scrollable screen that estimates daily metabolic rhythm from glucose data and meal
 * timing. fetch() requests a JSON model for this device on a worker thread, stores it in data, and
 * posts either render() or renderEmpty() to the UI thread. Both keep the first two children of
 * root (the title and subtitle) and rebuild everything below them. Each JSON object that is
 * present adds its own section, so any section can be missing. Four nested View classes draw the
 * gauge, the glucose curve, the eating-window bar and the sensitivity bars from values passed to
 * set(), which redraws the view.
 */
package com.zallelin.test2025.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zallelin.test2025.quavinor.QuavinorApi;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Печень / метаболизм: фаза глюкозы за сутки + когда едят vs солнечная ночь.
 *  Оценка метаболического ритма, не диагноз печени. */
public class HepaticActivity extends AppCompatActivity {

    /**
     * Colour palette shared by the text helpers and the sections; WARN and SUN hold the same
     * colour value.
     */
    private final int BG=Color.parseColor("#0B0910");
    private final int CARD=Color.parseColor("#15101E");
    private final int TXT=Color.parseColor("#F2ECDE");
    private final int MUTED=Color.parseColor("#A2917A");
    private final int SUN=Color.parseColor("#F5B94D");
    private final int COSMOS=Color.parseColor("#8FA0FF");
    private final int GOOD=Color.parseColor("#00E5A0");
    private final int WARN=Color.parseColor("#F5B94D");
    private final int BAD=Color.parseColor("#FF6B6B");
    private final int GLUCO=Color.parseColor("#4FB3A5");
    private final int NIGHT=Color.parseColor("#3D4A6B");

    /**
     * Children 0 and 1 are the title and subtitle added in onCreate; every rebuild removes
     * children from index 2 onward and keeps those two.
     */
    private LinearLayout root;
    /**
     * volatile because the worker thread in fetch() writes this field and the UI-thread render
     * methods read it.
     */
    private volatile JSONObject data;

    /**
     * Converts dp to pixels and truncates toward zero; for example, 16dp at density 2.75 gives
     * 44px.
     */
    private int dp(int v){ return (int)(v*getResources().getDisplayMetrics().density); }

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        ScrollView sv=new ScrollView(this); sv.setBackgroundColor(BG);
        root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16),dp(20),dp(16),dp(28)); sv.addView(root);
        setContentView(BottomNav.wrap(this, sv, 3));
        // This view and the next are the two fixed children that render() and renderEmpty() never
        // remove.
        root.addView(big("🫄 Печень · метаболизм",23));
        root.addView(muted("Метаболический ритм по глюкозе и еде. Оценка фазы, не анализ печени."));
        // Loading placeholder at index 2; the first render or renderEmpty call removes it.
        addCardText("Считаю метаболический ритм…",MUTED);
        fetch();
    }

    /**
     * onResume also runs right after onCreate, so every return to the screen fetches fresh data.
     */
    @Override protected void onResume(){ super.onResume(); fetch(); }

    private void fetch(){
        // Only spaces are percent-encoded before the device key goes into the URL path; no other
        // character is escaped.
        final String dev=QuavinorApi.deviceKey(this).replace(" ","%20");
        new Thread(()->{
            try{
                QuavinorApi.Response r=QuavinorApi.getJson("/v1/models/"+dev+"/hepatic",null);
                JSONObject o=new JSONObject(r.body);
                // isNull is true for a missing key as well as for JSON null. With no alignment and
                // no decoupling there is nothing to chart, but data is still stored so renderEmpty
                // can show the server's "hint".
                if(o.isNull("alignment")&&o.optJSONObject("decoupling")==null){
                    data=o; runOnUiThread(this::renderEmpty); return;
                }
                data=o; runOnUiThread(this::render);
            }catch(Exception e){
                // Nothing loaded yet: the empty state replaces the loading line.
                if(data==null) runOnUiThread(this::renderEmpty);
            }
        }).start();
    }

    /**
     * Maps a percent to a colour: 75 and above is GOOD, 50–74 is WARN, below 50 is BAD. For
     * example, 62 gives WARN.
     */
    private int colOf(int p){ return p>=75?GOOD:(p>=50?WARN:BAD); }

    /**
     * Runs on the UI thread and rebuilds the page from data. Each section appears only when its
     * JSON part exists, in a fixed top-to-bottom order.
     */
    private void render(){
        if(data==null) return;
        while(root.getChildCount()>2) root.removeViewAt(2);

        // Any of these objects can be null; a null object skips its section or falls back to the
        // -1 or default values below.
        final JSONObject ph=data.optJSONObject("phase");
        final JSONObject dec=data.optJSONObject("decoupling");
        final JSONObject sen=data.optJSONObject("sensitivity");
        final JSONObject ctx=data.optJSONObject("ctx");
        // The tier defaults to 1 when absent; only tier 2 adds the no-CGM note near the end.
        final int tier=data.optInt("tier",1);

        if(!data.isNull("alignment")){
            final int al=data.optInt("alignment");
            LinearLayout hero=new LinearLayout(this); hero.setOrientation(LinearLayout.HORIZONTAL);
            hero.setBackgroundColor(CARD); hero.setPadding(dp(16),dp(16),dp(16),dp(16)); hero.setGravity(Gravity.CENTER_VERTICAL);
            addTop(hero);
            // The gauge colour comes from the same thresholds as colOf, so a score of 80 draws a
            // GOOD-coloured arc.
            Gauge g=new Gauge(this); g.set(al,colOf(al));
            LinearLayout.LayoutParams gl=new LinearLayout.LayoutParams(dp(92),dp(92)); gl.rightMargin=dp(14); g.setLayoutParams(gl); hero.addView(g);
            LinearLayout hc=new LinearLayout(this); hc.setOrientation(LinearLayout.VERTICAL);
            hc.addView(big("Согласованность",13));
            hc.addView(pad(muted("Фаза печени vs солнечный ритм; штраф за метаболический джетлаг и позднюю еду."),3));
            hero.addView(hc);
        }

        if(ph!=null){
            section("① ФАЗА · ГЛЮКОЗА ЗА СУТКИ",GLUCO);
            JSONArray curve=data.optJSONArray("glucose_curve");
            // -1 marks a missing solar midpoint, and GlucoseCurve then skips its dashed line; the
            // same sentinel is used for the nadir hour.
            double smid = (ctx!=null)? ctx.optDouble("solar_mid_h",-1):-1;
            GlucoseCurve gc=new GlucoseCurve(this);
            gc.set(curve, ph.optDouble("nadir_h",-1), smid);
            LinearLayout.LayoutParams cl=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(96));
            cl.topMargin=dp(4); gc.setLayoutParams(cl); gc.setBackgroundColor(CARD); gc.setPadding(dp(10),dp(8),dp(10),dp(8));
            root.addView(gc);
            // hm(-1) renders as a dash, so a missing nadir hour shows "—" while the mg/dL value
            // falls back to 0.
            row("Ночной надир", hm(ph.optDouble("nadir_h",-1))+" · "+ph.optInt("nadir_mgdl")+" мг/дл");
            row("Рассветный подъём", "+"+ph.optInt("dawn_rise_mgdl")+" мг/дл");
            // Without decoupling data, jetlag becomes 999 and the chip reads as shifted. 60
            // minutes or less counts as in phase: 45 gives the ✓ text, 90 gives the shifted text.
            int jl = dec!=null? dec.optInt("metabolic_jetlag_min",999):999;
            chipRow(jl<=60, jl<=60? "✓ в фазе с солнечной ночью (джетлаг "+jl+" мин)" : "фаза сдвинута · джетлаг "+jl+" мин");
        }

        if(dec!=null){
            section("② РАСЦЕПЛЕНИЕ · ЕДА vs БИО-НОЧЬ",SUN);
            // The bar needs the sunset and sunrise hours from ctx; without ctx only the text rows
            // below are shown.
            if(ctx!=null){
                EatingBar eb=new EatingBar(this);
                eb.set(dec.optDouble("eating_first_h",-1), dec.optDouble("eating_last_h",-1),
                        ctx.optDouble("sunset_h",-1), ctx.optDouble("sunrise_h",-1));
                LinearLayout.LayoutParams el=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40));
                el.topMargin=dp(4); eb.setLayoutParams(el); eb.setBackgroundColor(CARD); eb.setPadding(dp(10),dp(6),dp(10),dp(6));
                root.addView(eb);
            }
            row("Окно еды",(hm(dec.optDouble("eating_first_h",-1))+" – "+hm(dec.optDouble("eating_last_h",-1))));
            int late=dec.optInt("late_eating_pct",0);
            // Late-eating colour thresholds: 25% or more is BAD, 12–24% is WARN, below 12% is
            // GOOD. For example, 15% shows amber.
            rowC("В биологической ночи", late+"% ккал", late>=25?BAD:(late>=12?WARN:GOOD));
            // Defaults to 0 here, unlike the 999 used for the phase chip above, because this row
            // only appears when dec exists.
            row("Метаболический джетлаг", dec.optInt("metabolic_jetlag_min",0)+" мин");
        }

        // The ratio must be present and non-null; otherwise the whole sensitivity section, bars
        // included, is skipped.
        if(sen!=null && !sen.isNull("evening_morning_ratio")){
            section("③ ЧУВСТВИТЕЛЬНОСТЬ ПО ВРЕМЕНИ",COSMOS);
            SensBars sb=new SensBars(this);
            sb.set(sen.optInt("morning_rise",0), sen.optInt("midday_rise",0), sen.optInt("evening_rise",0));
            LinearLayout.LayoutParams sl=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(74));
            sl.topMargin=dp(4); sb.setLayoutParams(sl); sb.setBackgroundColor(CARD); sb.setPadding(dp(12),dp(8),dp(12),dp(6));
            root.addView(sb);
            double r=sen.optDouble("evening_morning_ratio",1.0);
            // Locale.US keeps a dot decimal separator. A ratio of 1.3 prints "×1.3 · норма" and
            // 1.1 prints "×1.1 · сглажено"; the cutoff is 1.15.
            row("Вечер / утро", "×"+String.format(Locale.US,"%.1f",r)+ (r>=1.15? " · норма":" · сглажено"));
            row("Лучшее время для углеводов", r>=1.15? "утро 🥇" : "равномерно");
        }

        String concl=data.optString("conclusion","");
        if(!concl.isEmpty()){
            section("☀️ ЗАКЛЮЧЕНИЕ",SUN);
            addCardText(concl, TXT);
        }

        JSONArray recs=data.optJSONArray("recommend");
        if(recs!=null && recs.length()>0){
            section("✅ РЕКОМЕНДАЦИИ",GOOD);
            // optString gives each element as text, so non-string entries show their string form.
            for(int i=0;i<recs.length();i++) actionLine(recs.optString(i));
        }

        if(tier==2) addCardText("Без CGM показана только связь «еда ↔ биологическая ночь». Подключи Dexcom — появятся фаза печени по глюкозе и чувствительность по времени.", MUTED);

        section("ℹ️ КАК ЭТО СЧИТАЕТСЯ",MUTED);
        // With no "disclaimer", the card starts with the two line breaks before the fixed
        // explanation.
        addCardText(data.optString("disclaimer","")
                +"\n\nГлюкоза = печень + поджелудочная + мышцы + еда. Мы ловим ФАЗУ метаболизма (где печень доминирует ночью/натощак) и её согласованность с солнцем — это оценка, не изолированный печёночный клок и не диагноз.", MUTED);
    }

    /**
     * data is non-null here only when the server answered but had no alignment or decoupling, so
     * its "hint" is shown. null means the request failed before any data arrived, and a fixed
     * message is shown instead.
     */
    private void renderEmpty(){
        while(root.getChildCount()>2) root.removeViewAt(2);
        section("Данные",MUTED);
        addCardText(data!=null? data.optString("hint","Нужен CGM или лог еды.") : "Нужен CGM (глюкоза) или лог еды — тогда появится метаболический ритм.", MUTED);
    }

    /**
     * Adds a full-width child with a 4dp top margin, so cards stack with small gaps.
     */
    private void addTop(View v){ LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp.topMargin=dp(4); v.setLayoutParams(lp); root.addView(v); }
    private void section(String t,int color){ TextView s=big(t,13); s.setTextColor(color); s.setLetterSpacing(0.08f); s.setPadding(0,dp(20),0,dp(6)); root.addView(s); }
    private void addCardText(String t,int color){ TextView x=new TextView(this); x.setText(t); x.setTextColor(color); x.setTextSize(13); x.setBackgroundColor(CARD); x.setPadding(dp(14),dp(12),dp(14),dp(12)); x.setLineSpacing(dp(3),1f); addTop(x); }
    private void row(String l,String v){ rowC(l,v,TXT); }
    /**
     * The label has weight 1 and takes the leftover width, pushing the monospace value to the
     * right edge of the row.
     */
    private void rowC(String l,String v,int vc){ LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setBackgroundColor(CARD); r.setPadding(dp(14),dp(10),dp(14),dp(10)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp.topMargin=dp(4); r.setLayoutParams(lp); TextView a=new TextView(this); a.setText(l); a.setTextColor(MUTED); a.setTextSize(14); a.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); TextView b=new TextView(this); b.setText(v); b.setTextColor(vc); b.setTextSize(14); b.setTypeface(Typeface.MONOSPACE); r.addView(a); r.addView(b); root.addView(r); }
    /**
     * No top margin, so the chip sits directly under the preceding row as part of the same block.
     */
    private void chipRow(boolean ok,String t){ TextView x=new TextView(this); x.setText(t); x.setTextColor(ok?GOOD:WARN); x.setTextSize(11.5f); x.setBackgroundColor(CARD); x.setPadding(dp(14),dp(8),dp(14),dp(10)); x.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); root.addView(x); }
    private void actionLine(String t){ LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setBackgroundColor(CARD); r.setPadding(dp(14),dp(11),dp(14),dp(11)); TextView ic=new TextView(this); ic.setText("→ "); ic.setTextColor(SUN); ic.setTextSize(14); ic.setTypeface(null,Typeface.BOLD); TextView tx=new TextView(this); tx.setText(t); tx.setTextColor(TXT); tx.setTextSize(13); tx.setLineSpacing(dp(2),1f); tx.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); r.addView(ic); r.addView(tx); addTop(r); }
    private TextView big(String t,int sp){ TextView x=new TextView(this); x.setText(t); x.setTextColor(TXT); x.setTextSize(sp); x.setTypeface(null,Typeface.BOLD); return x; }
    private TextView muted(String t){ TextView x=new TextView(this); x.setText(t); x.setTextColor(MUTED); x.setTextSize(12); x.setPadding(0,dp(8),0,0); return x; }
    private TextView pad(TextView t,int top){ t.setPadding(0,dp(top),0,0); return t; }
    /**
     * Rounds hours to whole minutes and wraps hours modulo 24. For example, 7.5 gives 450 minutes,
     * "07:30"; 23.995 gives 1440 minutes, "00:00". Negative input means missing and prints a dash.
     */
    private String hm(double h){ if(h<0) return "—"; long t=Math.round(h*60); int hh=(int)(t/60)%24; int mm=(int)(t%60); return String.format(Locale.US,"%02d:%02d",hh,mm); }

    /* ============ Gauge (согласованность) ============ */
    static class Gauge extends View {
        /**
         * box is reused across draws to avoid allocating in onDraw.
         */
        private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); private final RectF box=new RectF();
        private int pct=0; private int col=0xFFFFFFFF;
        Gauge(Context c){super(c);} void set(int pctv,int c){pct=pctv;col=c;invalidate();}
        @Override protected void onDraw(Canvas cv){
            // The stroke is 9% of the shorter side, and the radius is inset by half the stroke
            // plus 2px so the ring stays inside the view. For a 184px square: stroke 16.56 and
            // radius 92−8.28−2=81.72.
            float w=getWidth(),h=getHeight(); float cx=w/2f,cy=h/2f; float sw=Math.min(w,h)*0.09f; float r=Math.min(w,h)/2f-sw/2f-2f;
            box.set(cx-r,cy-r,cx+r,cy+r);
            p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND);
            p.setColor(0xFF2A2436); p.setStrokeWidth(sw); cv.drawArc(box,0,360,false,p);
            // The sweep starts at the top (−90°), runs clockwise, and is clamped to 0–100%; the
            // number printed below is not clamped.
            p.setColor(col); p.setStrokeWidth(sw); cv.drawArc(box,-90,(Math.max(0,Math.min(100,pct))/100f*360f),false,p);
            p.setStyle(Paint.Style.FILL); p.setColor(0xFFF2ECDE); p.setTextAlign(Paint.Align.CENTER); p.setFakeBoldText(true); p.setTextSize(r*0.62f); p.setTypeface(Typeface.MONOSPACE);
            // The baseline is moved down by 0.22 of the radius so the digits sit near the visual
            // centre of the ring.
            cv.drawText(String.valueOf(pct), cx, cy+r*0.22f, p);
        }
    }

    /* ============ GlucoseCurve (фаза глюкозы за сутки) ============ */
    static class GlucoseCurve extends View {
        private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Each curve element is read as a [hour, mg/dL] pair.
         */
        private JSONArray curve; private double nadirH=-1; private double solarMid=-1;
        /**
         * Recomputed on every draw from the curve values and then used by yOf.
         */
        private int minG,maxG;
        private final float padL=6,padR=6,padT=6,padB=16;
        GlucoseCurve(Context c){super(c);} void set(JSONArray ci,double nd,double sm){curve=ci; nadirH=nd; solarMid=sm; invalidate();}
        /**
         * Maps hour 0–23 onto the width inside padL and padR, so hour 23 sits at the right edge.
         * For example, w=300 and hour 12 gives 6+288·12/23 ≈ 156.3.
         */
        private float xOf(double h,float w){ return (float)(padL+(w-padL-padR)*(h/23.0)); }
        /**
         * minG maps to the bottom (h−padB) and maxG to the top (padT).
         */
        private float yOf(int v,float h){ return (float)(h-padB-(h-padT-padB)*((v-minG)/(double)(maxG-minG))); }
        @Override protected void onDraw(Canvas cv){
            // Fewer than four points draws nothing at all, not even the axis labels.
            if(curve==null||curve.length()<4) return;
            float w=getWidth(),h=getHeight();
            minG=9999;maxG=-9999;
            for(int i=0;i<curve.length();i++){ int v=curve.optJSONArray(i).optInt(1); minG=Math.min(minG,v); maxG=Math.max(maxG,v); }
            // Widens the range by 3 mg/dL on each side; a flat curve at 100 becomes 97–103, so the
            // divisor in yOf is never zero.
            minG-=3; maxG+=3; if(maxG<=minG) maxG=minG+1;
            // solar mid-day reference line
            if(solarMid>=0){ p.setStyle(Paint.Style.STROKE); p.setColor(Color.parseColor("#F5B94D")); p.setStrokeWidth(1.5f); p.setPathEffect(new DashPathEffect(new float[]{3,3},0)); float sx=xOf(solarMid,w); cv.drawLine(sx,padT,sx,h-padB,p); p.setPathEffect(null); }
            Path path=new Path();
            for(int i=0;i<curve.length();i++){
                // Hours are read with optInt, so a fractional hour such as 6.5 is plotted at 6.
                JSONArray pt=curve.optJSONArray(i); float x=xOf(pt.optInt(0),w), y=yOf(pt.optInt(1),h);
                if(i==0) path.moveTo(x,y); else path.lineTo(x,y);
            }
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2.4f); p.setColor(Color.parseColor("#4FB3A5")); p.setStrokeJoin(Paint.Join.ROUND);
            cv.drawPath(path,p);
            // nadir dot
            if(nadirH>=0){
                // Starts from the curve minimum (minG+3 undoes the widening) and replaces it with
                // the value at the point whose hour equals the rounded nadir; if several points
                // match, the last one wins.
                int nv=minG+3; for(int i=0;i<curve.length();i++){ if(curve.optJSONArray(i).optInt(0)==(int)Math.round(nadirH)) nv=curve.optJSONArray(i).optInt(1);}
                // The dot's x uses the unrounded nadir hour, while its y comes from the matched
                // whole-hour point.
                float nx=xOf(nadirH,w), ny=yOf(nv,h);
                p.setStyle(Paint.Style.FILL); p.setColor(Color.parseColor("#00E5A0")); cv.drawCircle(nx,ny,5f,p);
                p.setTextAlign(Paint.Align.CENTER); p.setTextSize(h*0.11f); cv.drawText("надир "+fmt(nadirH), nx, h-3, p);
            }
            // x labels
            p.setStyle(Paint.Style.FILL); p.setColor(Color.parseColor("#6E6459")); p.setTextSize(h*0.10f);
            // The axis ends at 23 because xOf scales hours by 23; the first and last labels are
            // aligned inward so they stay inside the view.
            String[] ls={"00","06","12","18","23"}; float[] hs={0,6,12,18,23};
            for(int i=0;i<ls.length;i++){ p.setTextAlign(i==0?Paint.Align.LEFT:(i==4?Paint.Align.RIGHT:Paint.Align.CENTER)); cv.drawText(ls[i], xOf(hs[i],w), h-3, p); }
        }
        /**
         * Rounds to the nearest whole hour and wraps it: 23.6 becomes "00:00".
         */
        private String fmt(double h){ int H=((int)Math.round(h))%24; return String.format(Locale.US,"%02d:00",H); }
    }

    /* ============ EatingBar (когда едят vs солнечная ночь) ============ */
    static class EatingBar extends View {
        private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * -1 marks an unknown hour; each drawing step checks its own values before using them.
         */
        private double eatA=-1, eatB=-1, sunset=-1, sunrise=-1;
        EatingBar(Context c){super(c);} void set(double ea,double eb,double ss,double sr){eatA=ea;eatB=eb;sunset=ss;sunrise=sr;invalidate();}
        /**
         * Maps 0–24 hours onto the full width and ignores view padding; for example, 18h on a
         * 320px view is x=240.
         */
        private float hourToX(double hh,float w){ return (float)(w*(hh/24.0)); }
        @Override protected void onDraw(Canvas cv){
            float w=getWidth(),h=getHeight();
            // The night band spans 18–46% of the height and the eating band 55–85%, leaving room
            // for the labels drawn above each band.
            float nightY=h*0.18f, nh=h*0.28f, eatY=h*0.55f, eh=h*0.30f;
            // солнечная ночь = зона до восхода + после заката
            p.setColor(Color.parseColor("#3D4A6B"));
            // Night is drawn as two pieces, from midnight to sunrise on the left and from sunset
            // to the right edge.
            if(sunrise>=0) cv.drawRoundRect(new RectF(0,nightY,hourToX(sunrise,w),nightY+nh),4,4,p);
            if(sunset>=0)  cv.drawRoundRect(new RectF(hourToX(sunset,w),nightY,w,nightY+nh),4,4,p);
            // окно еды + часть после заката янтарным
            if(eatA>=0&&eatB>=0){
                p.setColor(Color.parseColor("#4FB3A5"));
                cv.drawRoundRect(new RectF(hourToX(eatA,w),eatY,hourToX(eatB,w),eatY+eh),4,4,p);
                // The part of the eating window after sunset is repainted amber. Example: sunset
                // 19.5 and last meal 21 colours 19:30–21:00; a first meal after sunset starts it.
                if(sunset>=0 && eatB>sunset){
                    p.setColor(Color.parseColor("#F5B94D"));
                    cv.drawRect(hourToX(Math.max(sunset,eatA),w),eatY,hourToX(eatB,w),eatY+eh,p);
                }
            }
            p.setColor(Color.parseColor("#A2917A")); p.setTextSize(h*0.17f); p.setTextAlign(Paint.Align.LEFT);
            // Labels sit 2px above the top of their bands at the left edge.
            cv.drawText("🌙 био-ночь",2,nightY-2,p);
            cv.drawText("🍽 еда",2,eatY-2,p);
        }
    }

    /* ============ SensBars (утро/день/вечер) ============ */
    static class SensBars extends View {
        private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
        private int morningRise=0, middayRise=0, eveningRise=0;
        SensBars(Context c){super(c);} void set(int m,int d,int e){morningRise=m;middayRise=d;eveningRise=e;invalidate();}
        @Override protected void onDraw(Canvas cv){
            float w=getWidth(),h=getHeight();
            int[] v={morningRise,middayRise,eveningRise}; String[] lab={"утро","день","вечер"};
            // The evening bar is amber and the other two use the blue COSMOS colour.
            int[] col={Color.parseColor("#8FA0FF"),Color.parseColor("#8FA0FF"),Color.parseColor("#F5B94D")};
            // The maximum is at least 1, so all-zero input still divides safely.
            int max=Math.max(1, Math.max(morningRise, Math.max(middayRise,eveningRise)));
            // Three bars each take w/3.4, and the rest is split into four equal gaps; for example,
            // w=340 gives bars of 100 and gaps of 10.
            float bw=w/3.4f, gap=(w-3*bw)/4f, base=h-16;
            for(int i=0;i<3;i++){
                // Heights scale by v/(max+4), so even the tallest bar stays below the full h−30
                // and leaves room for its number. For example, h=148 and max 40 gives 118·40/44 ≈
                // 107.
                float x=gap+i*(bw+gap); float bh=(h-30)*((float)v[i]/(max+4));
                p.setColor(col[i]); cv.drawRoundRect(new RectF(x,base-bh,x+bw,base),5,5,p);
                p.setColor(Color.parseColor("#F2ECDE")); p.setTextAlign(Paint.Align.CENTER); p.setTextSize(h*0.15f);
                cv.drawText(String.valueOf(v[i]), x+bw/2f, base-bh-4, p);
                p.setColor(Color.parseColor("#A2917A")); cv.drawText(lab[i], x+bw/2f, h-2, p);
            }
        }
    }
}
