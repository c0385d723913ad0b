package com.renvomex.jinlebao.util;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Turns Chinese characters into pinyin without tones, for sorting and searching by name.
 *
 * A Chinese Collator orders the characters by their pinyin. UNIHANS holds, in that order, one
 * common character (GB2312 level 1) at the start of each syllable in PINYINS, so a character's
 * syllable is the one whose boundary character is the last not after it. The boundaries are chosen
 * to suit both the JDK's and ICU's (Android's) Chinese collation; a character of a rare reading may
 * get a neighbouring syllable.
 */
public class HanziToPinyin {

    private static final String UNIHANS =
            "啊埃鞍肮凹芭白班邦苞杯奔崩逼鞭标鳖彬兵玻哺擦猜餐苍操厕层插拆搀昌超车郴撑吃充抽初" +
            "揣川疮吹春戳疵聪凑粗蹿摧村磋搭呆耽当刀德蹬堤颠碉跌丁丢东兜督端堆墩掇蛾恩而发帆坊" +
            "菲芬丰否夫噶该甘冈皋哥给根耕工钩咕刮乖关光规辊锅哈骸酣夯壕呵嘿痕哼轰喉呼花槐欢荒" +
            "灰荤豁击夹歼姜蕉揭巾荆炯揪拘捐撅均喀开刊康考苛肯坑空抠枯夸块宽匡亏坤括垃莱蓝琅捞" +
            "乐雷棱厘俩连粮撩列林玲溜龙楼芦峦掠抡萝妈埋瞒芒猫么玫门萌眯棉苗蔑民明谬摸谋拇拿氖" +
            "南囊挠呢馁嫩能妮蔫娘鸟捏您柠牛脓奴暖虐挪哦欧啪拍攀乓抛呸喷砰坯篇飘撇拼乒坡剖扑期" +
            "掐扦枪橇切钦青琼秋区圈缺裙然瓤饶惹壬扔日戎揉茹软蕊闰若撒腮三桑搔瑟森僧杀筛珊墒梢" +
            "奢申声师收枢刷摔栓霜水吮说斯松搜苏酸虽孙蓑他胎坍汤掏特藤梯天挑贴厅通偷凸湍推吞拖" +
            "挖歪豌汪威瘟嗡挝巫昔瞎掀相萧楔芯星兄休戌轩靴勋压焉殃邀椰一茵英哟拥幽迂鸳曰云匝栽" +
            "咱赃遭责贼怎增扎摘毡章招遮珍挣芝中舟珠抓拽专桩椎谆捉兹鬃邹租钻嘴尊昨";

    private static final String[] PINYINS = (
            "a ai an ang ao ba bai ban bang bao bei ben beng bi bian biao bie bin bing bo bu " +
            "ca cai can cang cao ce ceng cha chai chan chang chao che chen cheng chi chong " +
            "chou chu chuai chuan chuang chui chun chuo ci cong cou cu cuan cui cun cuo da " +
            "dai dan dang dao de deng di dian diao die ding diu dong dou du duan dui dun duo " +
            "e en er fa fan fang fei fen feng fou fu ga gai gan gang gao ge gei gen geng " +
            "gong gou gu gua guai guan guang gui gun guo ha hai han hang hao he hei hen heng " +
            "hong hou hu hua huai huan huang hui hun huo ji jia jian jiang jiao jie jin jing " +
            "jiong jiu ju juan jue jun ka kai kan kang kao ke ken keng kong kou ku kua kuai " +
            "kuan kuang kui kun kuo la lai lan lang lao le lei leng li lia lian liang liao " +
            "lie lin ling liu long lou lu luan lue lun luo ma mai man mang mao me mei men " +
            "meng mi mian miao mie min ming miu mo mou mu na nai nan nang nao ne nei nen " +
            "neng ni nian niang niao nie nin ning niu nong nu nuan nue nuo o ou pa pai pan " +
            "pang pao pei pen peng pi pian piao pie pin ping po pou pu qi qia qian qiang " +
            "qiao qie qin qing qiong qiu qu quan que qun ran rang rao re ren reng ri rong " +
            "rou ru ruan rui run ruo sa sai san sang sao se sen seng sha shai shan shang " +
            "shao she shen sheng shi shou shu shua shuai shuan shuang shui shun shuo si song " +
            "sou su suan sui sun suo ta tai tan tang tao te teng ti tian tiao tie ting tong " +
            "tou tu tuan tui tun tuo wa wai wan wang wei wen weng wo wu xi xia xian xiang " +
            "xiao xie xin xing xiong xiu xu xuan xue xun ya yan yang yao ye yi yin ying yo " +
            "yong you yu yuan yue yun za zai zan zang zao ze zei zen zeng zha zhai zhan " +
            "zhang zhao zhe zhen zheng zhi zhong zhou zhu zhua zhuai zhuan zhuang zhui zhun " +
            "zhuo zi zong zou zu zuan zui zun zuo").split(" ");

    private static final char FIRST_HAN = '\u4e00';
    private static final char LAST_HAN = '\u9fa5';

    private static HanziToPinyin sInstance;
    private final Collator collator = Collator.getInstance(Locale.CHINA);

    public static class Token {
        public static final int LATIN = 1;
        public static final int PINYIN = 2;
        public static final int UNKNOWN = 3;

        /** LATIN, PINYIN or UNKNOWN. */
        public int type;
        /** The original text. */
        public String source;
        /** The pinyin for a PINYIN token, otherwise the source itself. */
        public String target;

        public Token(int type, String source, String target) {
            this.type = type;
            this.source = source;
            this.target = target;
        }
    }

    public static synchronized HanziToPinyin getInstance() {
        if (sInstance == null) {
            sInstance = new HanziToPinyin();
        }
        return sInstance;
    }

    /**
     * Splits the text into tokens: one PINYIN token per Chinese character, runs of Latin letters
     * and digits as one LATIN token, and any other run as one UNKNOWN token. Spaces end a token
     * and are dropped.
     */
    public ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        if (input == null) {
            return tokens;
        }
        StringBuilder run = new StringBuilder();
        int runType = Token.LATIN;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == ' ') {
                addRun(tokens, run, runType);
            } else if (c < 256) {
                if (runType != Token.LATIN) {
                    addRun(tokens, run, runType);
                }
                runType = Token.LATIN;
                run.append(c);
            } else {
                String pinyin = toPinyin(c);
                if (pinyin != null) {
                    addRun(tokens, run, runType);
                    tokens.add(new Token(Token.PINYIN, String.valueOf(c), pinyin));
                } else {
                    if (runType != Token.UNKNOWN) {
                        addRun(tokens, run, runType);
                    }
                    runType = Token.UNKNOWN;
                    run.append(c);
                }
            }
        }
        addRun(tokens, run, runType);
        return tokens;
    }

    private void addRun(ArrayList<Token> tokens, StringBuilder run, int type) {
        if (run.length() > 0) {
            String text = run.toString();
            tokens.add(new Token(type, text, text));
            run.setLength(0);
        }
    }

    /**
     * The pinyin of a Chinese character, or null for any other character.
     */
    private String toPinyin(char c) {
        if (c < FIRST_HAN || c > LAST_HAN) {
            return null;
        }
        String source = String.valueOf(c);
        int low = 0;
        int high = UNIHANS.length() - 1;
        int found = -1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (collator.compare(String.valueOf(UNIHANS.charAt(mid)), source) <= 0) {
                found = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return found < 0 ? null : PINYINS[found];
    }
}
