/*
 * Groups integer resource ids by kind into nested holder classes, so code can name a resource
 * through a constant instead of a literal number. Each holder is final, has a private constructor
 * and only static members, so it is never instantiated or subclassed. The int fields are
 * compile-time constants, so javac copies their values into every class that uses them, and
 * changing a value here means recompiling those classes too. The values have to match the ids the
 * packaged resource table assigns; a stale value makes a lookup fail or return a different
 * resource. The StyleableIds arrays reuse every AttrIds value, and each array is paired with index
 * constants that give positions into it.
 */
package app.resources;

/**
 * Resource id constants of the application.
 */

public final class AppResources {
    /**
     * Instantiates a new App resources.
     */
    private AppResources() {
    }

    /**
     * Attribute ids, each of which also appears inside a StyleableIds array: attr7f0300e1 to
     * attr7f0300e6 fill indices 0 to 5 of attrsOf7, and attr7f0300df, attr7f0300e8 to attr7f0300ea
     * and attr7f030227 fill indices 5 to 9 of attrsOf10.
     */
    public static final class AttrIds {

        /**
         * Same value as attrsOf5 at index 3, so attrsOf5[attrsOf5Index3] equals this constant.
         */
        public static final int attr7f03002b = 2130903083;
        public static final int attr7f0300df = 2130903263;
        public static final int attr7f0300e1 = 2130903265;
        public static final int attr7f0300e2 = 2130903266;
        public static final int attr7f0300e3 = 2130903267;
        public static final int attr7f0300e4 = 2130903268;
        public static final int attr7f0300e5 = 2130903269;
        public static final int attr7f0300e6 = 2130903270;
        public static final int attr7f0300e8 = 2130903272;
        public static final int attr7f0300e9 = 2130903273;
        public static final int attr7f0300ea = 2130903274;
        public static final int attr7f030227 = 2130903591;

        /**
         * Keeps the holder from being instantiated; every nested class repeats this private
         * constructor.
         */
        private AttrIds() {
        }
    }

    public static final class BoolIds {

        public static final int bool7f050054 = 2131034196;
        public static final int bool7f050055 = 2131034197;
        public static final int bool7f05005f = 2131034207;
        public static final int bool7f050061 = 2131034209;

        private BoolIds() {
        }
    }

    /**
     * Twenty-two color ids in two runs of consecutive values, 2131099729 to 2131099735 and
     * 2131099752 to 2131099766; because of the gap between the runs, adjacent names do not always
     * mean adjacent values.
     */
    public static final class ColorIds {

        public static final int color7f060051 = 2131099729;
        public static final int color7f060052 = 2131099730;
        public static final int color7f060053 = 2131099731;
        public static final int color7f060054 = 2131099732;
        public static final int color7f060055 = 2131099733;
        public static final int color7f060056 = 2131099734;
        public static final int color7f060057 = 2131099735;
        public static final int color7f060068 = 2131099752;
        public static final int color7f060069 = 2131099753;
        public static final int color7f06006a = 2131099754;
        public static final int color7f06006b = 2131099755;
        public static final int color7f06006c = 2131099756;
        public static final int color7f06006d = 2131099757;
        public static final int color7f06006e = 2131099758;
        public static final int color7f06006f = 2131099759;
        public static final int color7f060070 = 2131099760;
        public static final int color7f060071 = 2131099761;
        public static final int color7f060072 = 2131099762;
        public static final int color7f060073 = 2131099763;
        public static final int color7f060074 = 2131099764;
        public static final int color7f060075 = 2131099765;
        public static final int color7f060076 = 2131099766;

        private ColorIds() {
        }
    }

    /**
     * Twelve drawable ids with consecutive values from 2131165312 to 2131165323, one per constant.
     */
    public static final class DrawableIds {

        public static final int drawable7f070080 = 2131165312;
        public static final int drawable7f070081 = 2131165313;
        public static final int drawable7f070082 = 2131165314;
        public static final int drawable7f070083 = 2131165315;
        public static final int drawable7f070084 = 2131165316;
        public static final int drawable7f070085 = 2131165317;
        public static final int drawable7f070086 = 2131165318;
        public static final int drawable7f070087 = 2131165319;
        public static final int drawable7f070088 = 2131165320;
        public static final int drawable7f070089 = 2131165321;
        public static final int drawable7f07008a = 2131165322;
        public static final int drawable7f07008b = 2131165323;

        private DrawableIds() {
        }
    }

    /**
     * String ids: a run of five from 2131755248 to 2131755252, then two more at 2131755362 and
     * 2131755363.
     */
    public static final class StringIds {

        public static final int string7f1000f0 = 2131755248;
        public static final int string7f1000f1 = 2131755249;
        public static final int string7f1000f2 = 2131755250;
        public static final int string7f1000f3 = 2131755251;
        public static final int string7f1000f4 = 2131755252;
        public static final int string7f100162 = 2131755362;
        public static final int string7f100163 = 2131755363;

        private StringIds() {
        }
    }

    public static final class IntegerIds {

        public static final int integer7f090005 = 2131296261;

        private IntegerIds() {
        }
    }

    /**
     * Six layout ids, consecutive from 2131427367 to 2131427372.
     */
    public static final class LayoutIds {

        public static final int layout7f0b0027 = 2131427367;
        public static final int layout7f0b0028 = 2131427368;
        public static final int layout7f0b0029 = 2131427369;
        public static final int layout7f0b002a = 2131427370;
        public static final int layout7f0b002b = 2131427371;
        public static final int layout7f0b002c = 2131427372;

        private LayoutIds() {
        }
    }

    public static final class MenuIds {

        public static final int menu7f0f0085 = 2131689605;

        private MenuIds() {
        }
    }

    /**
     * Each int[] lists attribute ids in ascending order, and each companion Index constant is the
     * position of one entry, used to read the matching slot of the values obtained for that array.
     * Adding or removing an entry shifts every position after it, so the Index constants have to
     * be renumbered along with the array.
     */
    public static final class StyleableIds {

        public static final int[] attrsOf5 = {16843173, 16843551, 16844359, 2130903083, 2130903301};
        /**
         * Each Index constant equals the position of its entry, so attrsOf5[attrsOf5Index4] is
         * 2130903301; the number in each array's name is its length, so valid indices run from 0
         * to that number minus one.
         */
        public static final int attrsOf5Index0 = 0;
        public static final int attrsOf5Index1 = 1;
        public static final int attrsOf5Index2 = 2;
        public static final int attrsOf5Index3 = 3;
        public static final int attrsOf5Index4 = 4;

        /**
         * The first six entries match AttrIds attr7f0300e1 to attr7f0300e6; the last entry,
         * 2130903271, has no AttrIds constant.
         */
        public static final int[] attrsOf7 = {2130903265, 2130903266, 2130903267, 2130903268, 2130903269, 2130903270,
                2130903271};
        public static final int attrsOf7Index0 = 0;
        public static final int attrsOf7Index1 = 1;
        public static final int attrsOf7Index2 = 2;
        public static final int attrsOf7Index3 = 3;
        public static final int attrsOf7Index4 = 4;
        public static final int attrsOf7Index5 = 5;
        public static final int attrsOf7Index6 = 6;

        /**
         * Indices 0 to 4 hold lower values that have no AttrIds constant; indices 5 to 9 hold
         * AttrIds values.
         */
        public static final int[] attrsOf10 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903263, 2130903272,
                2130903273, 2130903274, 2130903591};
        public static final int attrsOf10Index0 = 0;
        public static final int attrsOf10Index1 = 1;
        public static final int attrsOf10Index2 = 2;
        public static final int attrsOf10Index3 = 3;
        public static final int attrsOf10Index4 = 4;
        public static final int attrsOf10Index5 = 5;
        public static final int attrsOf10Index6 = 6;
        public static final int attrsOf10Index7 = 7;
        public static final int attrsOf10Index8 = 8;
        public static final int attrsOf10Index9 = 9;

        /**
         * Twelve entries, none of them defined in AttrIds; attrsOf12Index11 is the last valid
         * position.
         */
        public static final int[] attrsOf12 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
                16844048, 16844049, 16844050, 16844051};
        public static final int attrsOf12Index0 = 0;
        public static final int attrsOf12Index1 = 1;
        public static final int attrsOf12Index2 = 2;
        public static final int attrsOf12Index3 = 3;
        public static final int attrsOf12Index4 = 4;
        public static final int attrsOf12Index5 = 5;
        public static final int attrsOf12Index6 = 6;
        public static final int attrsOf12Index7 = 7;
        public static final int attrsOf12Index8 = 8;
        public static final int attrsOf12Index9 = 9;
        public static final int attrsOf12Index10 = 10;
        public static final int attrsOf12Index11 = 11;

        /**
         * Index 0 holds 16843173, the same value as index 0 of attrsOf5, so one attribute can sit
         * in several arrays, each with its own index constant.
         */
        public static final int[] attrsOf2 = {16843173, 16844052};
        public static final int attrsOf2Index0 = 0;
        public static final int attrsOf2Index1 = 1;

        private StyleableIds() {
        }

    }

    /**
     * Twenty-eight view ids in ascending order with gaps; for instance, 2131230774 is followed by
     * 2131230776.
     */
    public static final class ViewIds {

        public static final int view7f080036 = 2131230774;
        public static final int view7f080038 = 2131230776;
        public static final int view7f080039 = 2131230777;
        public static final int view7f080041 = 2131230785;
        public static final int view7f080046 = 2131230790;
        public static final int view7f080057 = 2131230807;
        public static final int view7f080061 = 2131230817;
        public static final int view7f080076 = 2131230838;
        public static final int view7f0800a3 = 2131230883;
        public static final int view7f0800bf = 2131230911;
        public static final int view7f0800c0 = 2131230912;
        public static final int view7f0800c9 = 2131230921;
        public static final int view7f0800d1 = 2131230929;
        public static final int view7f0800dd = 2131230941;
        public static final int view7f0800de = 2131230942;
        public static final int view7f0800fb = 2131230971;
        public static final int view7f0800fd = 2131230973;
        public static final int view7f0800fe = 2131230974;
        public static final int view7f0800ff = 2131230975;
        public static final int view7f08011c = 2131231004;
        public static final int view7f08011d = 2131231005;
        public static final int view7f080160 = 2131231072;
        public static final int view7f080161 = 2131231073;
        public static final int view7f080162 = 2131231074;
        public static final int view7f080164 = 2131231076;
        public static final int view7f080165 = 2131231077;
        public static final int view7f08016a = 2131231082;
        public static final int view7f08016b = 2131231083;

        private ViewIds() {
        }
    }
}
