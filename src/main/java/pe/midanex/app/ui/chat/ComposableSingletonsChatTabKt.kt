/*
 * Builds a fixed table of composable lambdas for the chat tab and exposes each one both as a
 * static field and through an internal getLambda_N accessor. Every entry wraps a block object in
 * composableLambdaInstance with an integer key and a false tracked flag, then casts the result to
 * one of three slot shapes: a RowScope content lambda, a LazyItemScope item lambda, or a plain
 * Composer-and-Int lambda. All fields are initialized in declaration order when the object's class
 * is first loaded, and no entry reads another, so that order carries no further meaning. A getter
 * and its field always return the same instance, because each getter simply reads the field.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the chat tab UI, created once and reused across recompositions.
object `ComposableSingletons$ChatTabKt` {
    @JvmField
    var lambda_1: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1762819843, false, ComposableSingletonsChatTabKt1) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The first argument is the group key that composableLambdaInstance stores and uses to start
     * the lambda's group each time it runs. Keep each key exactly as given and never copy one key
     * onto another entry, because two lambdas sharing a key would look like the same group to the
     * runtime.
     */
    @JvmField
    var lambda_2: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-311838548, false, ComposableSingletonsChatTabKt49) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The second argument is the tracked flag, passed as false for this entry and for every other
     * entry in this object. The third argument is the block that the returned instance delegates
     * to whenever it is invoked.
     */
    @JvmField
    var lambda_3: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1099827930, false, ComposableSingletonsChatTabKt60) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The block suffix does not follow the field number. Here lambda_4 wraps
     * ComposableSingletonsChatTabKt71 and lambda_2 wraps ComposableSingletonsChatTabKt49. To find
     * a field's block, read the name written in that field's initializer, and do not work it out
     * from the index.
     */
    @JvmField
    var lambda_4: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-945980249, false, ComposableSingletonsChatTabKt71) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_5: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-478157037, false, ComposableSingletonsChatTabKt82) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_6: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1301398824, false, ComposableSingletonsChatTabKt93) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_7: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-347524183, false, ComposableSingletonsChatTabKt104) as Function2<Composer, Int, Unit>

    /**
     * composableLambdaInstance returns a ComposableLambda, which is a function of several arities
     * at once. The cast therefore only selects which invoke shape this field exposes. Generic
     * types are erased at run time, so nothing checks RowScope or Unit at the cast, and a shape
     * that does not match the block would only fail when the lambda is invoked.
     */
    @JvmField
    var lambda_8: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1515167438, false, ComposableSingletonsChatTabKt115) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_9: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1956558071, false, ComposableSingletonsChatTabKt126) as Function2<Composer, Int, Unit>

    /**
     * lambda_10 wraps ComposableSingletonsChatTabKt2, not a block numbered 10. This is another
     * case where the index and the block suffix differ, so renumbering fields must not change
     * which block each one wraps.
     */
    @JvmField
    var lambda_10: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1384534584, false, ComposableSingletonsChatTabKt2) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_11: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1521898269, false, ComposableSingletonsChatTabKt13) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_12: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(849818597, false, ComposableSingletonsChatTabKt24) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Function2 entries such as this one are interleaved with RowScope entries in no fixed
     * pattern. Check the declared type of each field before swapping one entry for another at a
     * call site.
     */
    @JvmField
    var lambda_13: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1010552342, false, ComposableSingletonsChatTabKt35) as Function2<Composer, Int, Unit>

    /**
     * lambda_14 through lambda_19 wrap the consecutive blocks ComposableSingletonsChatTabKt43 to
     * ComposableSingletonsChatTabKt48, while their slot shapes alternate between RowScope and
     * plain.
     */
    @JvmField
    var lambda_14: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1485974005, false, ComposableSingletonsChatTabKt43) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_15: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-895612274, false, ComposableSingletonsChatTabKt44) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_16: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-622652772, false, ComposableSingletonsChatTabKt45) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_17: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-532592482, false, ComposableSingletonsChatTabKt46) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_18: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2130033699, false, ComposableSingletonsChatTabKt47) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_19: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-83825228, false, ComposableSingletonsChatTabKt48) as Function2<Composer, Int, Unit>

    /**
     * The block numbering jumps from 48 to 50 here because ComposableSingletonsChatTabKt49 is
     * already wrapped by lambda_2. Each block name appears in only one initializer in this object,
     * so a block is never shared between two fields.
     */
    @JvmField
    var lambda_20: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1432140229, false, ComposableSingletonsChatTabKt50) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_21: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1342079939, false, ComposableSingletonsChatTabKt51) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_22: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1320546242, false, ComposableSingletonsChatTabKt52) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_23: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-781907261, false, ComposableSingletonsChatTabKt53) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_24: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1718740674, false, ComposableSingletonsChatTabKt54) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_25: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1927633852, false, ComposableSingletonsChatTabKt55) as Function3<RowScope, Composer, Int, Unit>

    /**
     * As with every field here, the cast result is stored directly, and no null check follows. A
     * block or key changed here affects only this entry and its getter.
     */
    @JvmField
    var lambda_26: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-472602294, false, ComposableSingletonsChatTabKt56) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_27: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(471437487, false, ComposableSingletonsChatTabKt57) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_28: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-359216147, false, ComposableSingletonsChatTabKt58) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_29: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2091303816, false, ComposableSingletonsChatTabKt59) as Function2<Composer, Int, Unit>

    /**
     * The suffix skips from 59 to 61 because ComposableSingletonsChatTabKt60 is wrapped by
     * lambda_3. The same skip occurs at 72, 83, 94, 105, 116 and 127, each of which matches an
     * early single-digit field.
     */
    @JvmField
    var lambda_30: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-275634227, false, ComposableSingletonsChatTabKt61) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_31: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-94449620, false, ComposableSingletonsChatTabKt62) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_32: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(767383982, false, ComposableSingletonsChatTabKt63) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_33: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1097104883, false, ComposableSingletonsChatTabKt64) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_34: Function2<Composer, Int, Unit> =
        composableLambdaInstance(126473540, false, ComposableSingletonsChatTabKt65) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_35: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-903937077, false, ComposableSingletonsChatTabKt66) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_36: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-42103475, false, ComposableSingletonsChatTabKt67) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_37: Function2<Composer, Int, Unit> =
        composableLambdaInstance(287617426, false, ComposableSingletonsChatTabKt68) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_38: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1890549101, false, ComposableSingletonsChatTabKt69) as Function2<Composer, Int, Unit>

    /**
     * lambda_37 through lambda_41 are all plain-shape entries. Several plain slots in a row can be
     * swapped with each other without a type error, so the key and block pairing is the only thing
     * that tells them apart.
     */
    @JvmField
    var lambda_39: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1479298105, false, ComposableSingletonsChatTabKt70) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_40: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1669128678, false, ComposableSingletonsChatTabKt72) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_41: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1351605901, false, ComposableSingletonsChatTabKt73) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_42: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(1871701618, false, ComposableSingletonsChatTabKt74) as Function3<LazyItemScope, Composer, Int, Unit>

    @JvmField
    var lambda_43: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-1369908837, false, ComposableSingletonsChatTabKt75) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * The entries switch back to plain shape here after two LazyItemScope entries. The declared
     * type on each line, not its position, decides where the lambda can be used.
     */
    @JvmField
    var lambda_44: Function2<Composer, Int, Unit> =
        composableLambdaInstance(826225556, false, ComposableSingletonsChatTabKt76) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_45: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1035311289, false, ComposableSingletonsChatTabKt77) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_46: Function2<Composer, Int, Unit> =
        composableLambdaInstance(852332029, false, ComposableSingletonsChatTabKt78) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_47: Function2<Composer, Int, Unit> =
        composableLambdaInstance(504272128, false, ComposableSingletonsChatTabKt79) as Function2<Composer, Int, Unit>

    /**
     * lambda_48 through lambda_52 form a run of five LazyItemScope entries, wrapping
     * ComposableSingletonsChatTabKt80 to ComposableSingletonsChatTabKt85 but skipping 82, which
     * lambda_5 wraps.
     */
    @JvmField
    var lambda_48: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-1293008274, false, ComposableSingletonsChatTabKt80) as Function3<LazyItemScope, Composer, Int, Unit>

    @JvmField
    var lambda_49: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(545573779, false, ComposableSingletonsChatTabKt81) as Function3<LazyItemScope, Composer, Int, Unit>

    @JvmField
    var lambda_50: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(129794661, false, ComposableSingletonsChatTabKt83) as Function3<LazyItemScope, Composer, Int, Unit>

    @JvmField
    var lambda_51: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(1775588938, false, ComposableSingletonsChatTabKt84) as Function3<LazyItemScope, Composer, Int, Unit>

    @JvmField
    var lambda_52: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-1629565210, false, ComposableSingletonsChatTabKt85) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * RowScope entries resume here. lambda_53 to lambda_55 take the row receiver and then give way
     * to a run of plain slots from lambda_56 to lambda_70.
     */
    @JvmField
    var lambda_53: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-629164697, false, ComposableSingletonsChatTabKt86) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_54: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1145957212, false, ComposableSingletonsChatTabKt87) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_55: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-5346237, false, ComposableSingletonsChatTabKt88) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_56: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-887616016, false, ComposableSingletonsChatTabKt89) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_57: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1764086837, false, ComposableSingletonsChatTabKt90) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_58: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1778281950, false, ComposableSingletonsChatTabKt91) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_59: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1958658082, false, ComposableSingletonsChatTabKt92) as Function2<Composer, Int, Unit>

    /**
     * lambda_60 wraps ComposableSingletonsChatTabKt94, skipping 93, which is wrapped by lambda_6.
     * From lambda_61 to lambda_69 the suffixes then advance by one with each field.
     */
    @JvmField
    var lambda_60: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1202056377, false, ComposableSingletonsChatTabKt94) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_61: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1230303382, false, ComposableSingletonsChatTabKt95) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_62: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1143900173, false, ComposableSingletonsChatTabKt96) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_63: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1272403908, false, ComposableSingletonsChatTabKt97) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_64: Function2<Composer, Int, Unit> =
        composableLambdaInstance(916122646, false, ComposableSingletonsChatTabKt98) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_65: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1859272077, false, ComposableSingletonsChatTabKt99) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_66: Function2<Composer, Int, Unit> =
        composableLambdaInstance(46788841, false, ComposableSingletonsChatTabKt100) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_67: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-728306710, false, ComposableSingletonsChatTabKt101) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_68: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1503402261, false, ComposableSingletonsChatTabKt102) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_69: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2016469484, false, ComposableSingletonsChatTabKt103) as Function2<Composer, Int, Unit>

    /**
     * lambda_70 wraps ComposableSingletonsChatTabKt105, skipping 104, which lambda_7 wraps.
     */
    @JvmField
    var lambda_70: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1241373933, false, ComposableSingletonsChatTabKt105) as Function2<Composer, Int, Unit>

    /**
     * lambda_71 is the only LazyItemScope entry between lambda_53 and the end of the object. It
     * sits between a plain entry and a RowScope entry, so its receiver type is easy to confuse
     * with its neighbors' when editing nearby lines.
     */
    @JvmField
    var lambda_71: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(1910423234, false, ComposableSingletonsChatTabKt106) as Function3<LazyItemScope, Composer, Int, Unit>

    @JvmField
    var lambda_72: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(671938611, false, ComposableSingletonsChatTabKt107) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_73: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1505124890, false, ComposableSingletonsChatTabKt108) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_74: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1815259584, false, ComposableSingletonsChatTabKt109) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_75: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1000428959, false, ComposableSingletonsChatTabKt110) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_76: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1904129361, false, ComposableSingletonsChatTabKt111) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_77: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1676908371, false, ComposableSingletonsChatTabKt112) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_78: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1689012008, false, ComposableSingletonsChatTabKt113) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_79: Function2<Composer, Int, Unit> =
        composableLambdaInstance(663658601, false, ComposableSingletonsChatTabKt114) as Function2<Composer, Int, Unit>

    /**
     * lambda_80 wraps ComposableSingletonsChatTabKt116, skipping 115, which is wrapped by
     * lambda_8.
     */
    @JvmField
    var lambda_80: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1605229984, false, ComposableSingletonsChatTabKt116) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_81: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2063865503, false, ComposableSingletonsChatTabKt117) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_82: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1458541894, false, ComposableSingletonsChatTabKt118) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_83: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1313691519, false, ComposableSingletonsChatTabKt119) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_84: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(855466346, false, ComposableSingletonsChatTabKt120) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_85: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1527299240, false, ComposableSingletonsChatTabKt121) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_86: Function2<Composer, Int, Unit> =
        composableLambdaInstance(457442371, false, ComposableSingletonsChatTabKt122) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_87: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2145082103, false, ComposableSingletonsChatTabKt123) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_88: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1751861218, false, ComposableSingletonsChatTabKt124) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_89: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(79466862, false, ComposableSingletonsChatTabKt125) as Function3<RowScope, Composer, Int, Unit>

    /**
     * lambda_90 wraps ComposableSingletonsChatTabKt127, skipping 126, which lambda_9 wraps.
     * lambda_90 to lambda_93 are four RowScope entries in a row.
     */
    @JvmField
    var lambda_90: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(164278423, false, ComposableSingletonsChatTabKt127) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_91: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1236613066, false, ComposableSingletonsChatTabKt128) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_92: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-164123047, false, ComposableSingletonsChatTabKt129) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_93: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(519837659, false, ComposableSingletonsChatTabKt130) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_94: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-19272672, false, ComposableSingletonsChatTabKt131) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_95: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1824775967, false, ComposableSingletonsChatTabKt132) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_96: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1130295800, false, ComposableSingletonsChatTabKt133) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_97: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1814256506, false, ComposableSingletonsChatTabKt134) as Function3<RowScope, Composer, Int, Unit>

    /**
     * lambda_98 and lambda_99 wrap ComposableSingletonsChatTabKt135 and
     * ComposableSingletonsChatTabKt136, the highest suffixes in this object.
     */
    @JvmField
    var lambda_98: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1275146175, false, ComposableSingletonsChatTabKt135) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_99: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-530357120, false, ComposableSingletonsChatTabKt136) as Function2<Composer, Int, Unit>

    /**
     * After lambda_99, the block suffix falls back from 136 to 3. From here on, lambda_100 to
     * lambda_136 wrap the low-numbered blocks 3 to 42, with each skip matching a block already
     * used by one of lambda_11 through lambda_19.
     */
    @JvmField
    var lambda_100: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-850663256, false, ComposableSingletonsChatTabKt3) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_101: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1248687231, false, ComposableSingletonsChatTabKt4) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_102: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1974597778, false, ComposableSingletonsChatTabKt5) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_103: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1077589381, false, ComposableSingletonsChatTabKt6) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_104: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1373885709, false, ComposableSingletonsChatTabKt7) as Function3<RowScope, Composer, Int, Unit>

    /**
     * lambda_102 through lambda_110 are all RowScope entries. A call site that expects a plain
     * composable cannot use any of them without a different receiver.
     */
    @JvmField
    var lambda_105: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1816486426, false, ComposableSingletonsChatTabKt8) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_106: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1561922499, false, ComposableSingletonsChatTabKt9) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_107: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(415594937, false, ComposableSingletonsChatTabKt10) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_108: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-985296552, false, ComposableSingletonsChatTabKt11) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_109: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1458697270, false, ComposableSingletonsChatTabKt12) as Function3<RowScope, Composer, Int, Unit>

    /**
     * lambda_110 wraps ComposableSingletonsChatTabKt14, skipping 13, which is wrapped by
     * lambda_11.
     */
    @JvmField
    var lambda_110: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(443755591, false, ComposableSingletonsChatTabKt14) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_111: Function2<Composer, Int, Unit> =
        composableLambdaInstance(45731616, false, ComposableSingletonsChatTabKt15) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_112: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1738174438, false, ComposableSingletonsChatTabKt16) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_113: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1340150463, false, ComposableSingletonsChatTabKt17) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_114: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-332243893, false, ComposableSingletonsChatTabKt18) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_115: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(268468176, false, ComposableSingletonsChatTabKt19) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_116: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1227530472, false, ComposableSingletonsChatTabKt20) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_117: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-914330006, false, ComposableSingletonsChatTabKt21) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_118: Function2<Composer, Int, Unit> =
        composableLambdaInstance(297450671, false, ComposableSingletonsChatTabKt22) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_119: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1319425162, false, ComposableSingletonsChatTabKt23) as Function2<Composer, Int, Unit>

    /**
     * lambda_120 wraps ComposableSingletonsChatTabKt25, skipping 24, which lambda_12 wraps. This
     * is followed by a run of ten RowScope entries up to lambda_129.
     */
    @JvmField
    var lambda_120: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-759815382, false, ComposableSingletonsChatTabKt25) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_121: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1413121389, false, ComposableSingletonsChatTabKt26) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_122: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1162986865, false, ComposableSingletonsChatTabKt27) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_123: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-516656113, false, ComposableSingletonsChatTabKt28) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_124: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(712282725, false, ComposableSingletonsChatTabKt29) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_125: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(282654846, false, ComposableSingletonsChatTabKt30) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_126: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(324487806, false, ComposableSingletonsChatTabKt31) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_127: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(200525852, false, ComposableSingletonsChatTabKt32) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_128: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-912865993, false, ComposableSingletonsChatTabKt33) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_129: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-636269091, false, ComposableSingletonsChatTabKt34) as Function3<RowScope, Composer, Int, Unit>

    /**
     * lambda_130 wraps ComposableSingletonsChatTabKt36, skipping 35, which is wrapped by
     * lambda_13.
     */
    @JvmField
    var lambda_130: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1999308985, false, ComposableSingletonsChatTabKt36) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_131: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-136943234, false, ComposableSingletonsChatTabKt37) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_132: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(12734612, false, ComposableSingletonsChatTabKt38) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_133: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(540128662, false, ComposableSingletonsChatTabKt39) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    var lambda_134: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1597579621, false, ComposableSingletonsChatTabKt40) as Function2<Composer, Int, Unit>

    @JvmField
    var lambda_135: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-640884820, false, ComposableSingletonsChatTabKt41) as Function2<Composer, Int, Unit>

    /**
     * lambda_136 is the last field and wraps ComposableSingletonsChatTabKt42. Every field from
     * lambda_1 to lambda_136 is initialized before any getter below can return a value, because
     * the getters only read fields that are set during class initialization.
     */
    @JvmField
    var lambda_136: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2141295651, false, ComposableSingletonsChatTabKt42) as Function2<Composer, Int, Unit>

    internal fun getLambda_1(): Function3<RowScope, Composer, Int, Unit> = lambda_1

    internal fun getLambda_2(): Function3<RowScope, Composer, Int, Unit> = lambda_2

    internal fun getLambda_3(): Function3<RowScope, Composer, Int, Unit> = lambda_3

    internal fun getLambda_4(): Function3<RowScope, Composer, Int, Unit> = lambda_4

    internal fun getLambda_5(): Function3<RowScope, Composer, Int, Unit> = lambda_5

    /**
     * This is the first getter with the plain Function2 shape. Its return type must match the
     * field's declared type exactly, or the assignment would not compile.
     */
    internal fun getLambda_6(): Function2<Composer, Int, Unit> = lambda_6

    internal fun getLambda_7(): Function2<Composer, Int, Unit> = lambda_7

    internal fun getLambda_8(): Function3<RowScope, Composer, Int, Unit> = lambda_8

    internal fun getLambda_9(): Function2<Composer, Int, Unit> = lambda_9

    internal fun getLambda_10(): Function2<Composer, Int, Unit> = lambda_10

    internal fun getLambda_11(): Function3<RowScope, Composer, Int, Unit> = lambda_11

    internal fun getLambda_12(): Function3<RowScope, Composer, Int, Unit> = lambda_12

    internal fun getLambda_13(): Function2<Composer, Int, Unit> = lambda_13

    internal fun getLambda_14(): Function3<RowScope, Composer, Int, Unit> = lambda_14

    internal fun getLambda_15(): Function2<Composer, Int, Unit> = lambda_15

    internal fun getLambda_16(): Function3<RowScope, Composer, Int, Unit> = lambda_16

    internal fun getLambda_17(): Function3<RowScope, Composer, Int, Unit> = lambda_17

    internal fun getLambda_18(): Function2<Composer, Int, Unit> = lambda_18

    internal fun getLambda_19(): Function2<Composer, Int, Unit> = lambda_19

    /**
     * Like every getter here, this one has no side effects and does not create a lambda. Calling
     * it repeatedly returns the same instance as long as lambda_20 is not reassigned.
     */
    internal fun getLambda_20(): Function3<RowScope, Composer, Int, Unit> = lambda_20

    internal fun getLambda_21(): Function3<RowScope, Composer, Int, Unit> = lambda_21

    internal fun getLambda_22(): Function2<Composer, Int, Unit> = lambda_22

    internal fun getLambda_23(): Function2<Composer, Int, Unit> = lambda_23

    internal fun getLambda_24(): Function3<RowScope, Composer, Int, Unit> = lambda_24

    internal fun getLambda_25(): Function3<RowScope, Composer, Int, Unit> = lambda_25

    internal fun getLambda_26(): Function2<Composer, Int, Unit> = lambda_26

    internal fun getLambda_27(): Function3<RowScope, Composer, Int, Unit> = lambda_27

    internal fun getLambda_28(): Function3<RowScope, Composer, Int, Unit> = lambda_28

    internal fun getLambda_29(): Function2<Composer, Int, Unit> = lambda_29

    internal fun getLambda_30(): Function2<Composer, Int, Unit> = lambda_30

    internal fun getLambda_31(): Function3<RowScope, Composer, Int, Unit> = lambda_31

    internal fun getLambda_32(): Function3<RowScope, Composer, Int, Unit> = lambda_32

    internal fun getLambda_33(): Function2<Composer, Int, Unit> = lambda_33

    internal fun getLambda_34(): Function2<Composer, Int, Unit> = lambda_34

    internal fun getLambda_35(): Function3<RowScope, Composer, Int, Unit> = lambda_35

    internal fun getLambda_36(): Function3<RowScope, Composer, Int, Unit> = lambda_36

    internal fun getLambda_37(): Function2<Composer, Int, Unit> = lambda_37

    internal fun getLambda_38(): Function2<Composer, Int, Unit> = lambda_38

    internal fun getLambda_39(): Function2<Composer, Int, Unit> = lambda_39

    internal fun getLambda_40(): Function2<Composer, Int, Unit> = lambda_40

    internal fun getLambda_41(): Function2<Composer, Int, Unit> = lambda_41

    /**
     * This is the first getter that returns the LazyItemScope shape. Its result can be passed only
     * to an item-content parameter that supplies that receiver.
     */
    internal fun getLambda_42(): Function3<LazyItemScope, Composer, Int, Unit> = lambda_42

    internal fun getLambda_43(): Function3<LazyItemScope, Composer, Int, Unit> = lambda_43

    internal fun getLambda_44(): Function2<Composer, Int, Unit> = lambda_44

    internal fun getLambda_45(): Function2<Composer, Int, Unit> = lambda_45

    internal fun getLambda_46(): Function2<Composer, Int, Unit> = lambda_46

    internal fun getLambda_47(): Function2<Composer, Int, Unit> = lambda_47

    internal fun getLambda_48(): Function3<LazyItemScope, Composer, Int, Unit> = lambda_48

    internal fun getLambda_49(): Function3<LazyItemScope, Composer, Int, Unit> = lambda_49

    internal fun getLambda_50(): Function3<LazyItemScope, Composer, Int, Unit> = lambda_50

    internal fun getLambda_51(): Function3<LazyItemScope, Composer, Int, Unit> = lambda_51

    internal fun getLambda_52(): Function3<LazyItemScope, Composer, Int, Unit> = lambda_52

    internal fun getLambda_53(): Function3<RowScope, Composer, Int, Unit> = lambda_53

    internal fun getLambda_54(): Function3<RowScope, Composer, Int, Unit> = lambda_54

    internal fun getLambda_55(): Function3<RowScope, Composer, Int, Unit> = lambda_55

    internal fun getLambda_56(): Function2<Composer, Int, Unit> = lambda_56

    internal fun getLambda_57(): Function2<Composer, Int, Unit> = lambda_57

    internal fun getLambda_58(): Function2<Composer, Int, Unit> = lambda_58

    internal fun getLambda_59(): Function2<Composer, Int, Unit> = lambda_59

    internal fun getLambda_60(): Function2<Composer, Int, Unit> = lambda_60

    internal fun getLambda_61(): Function2<Composer, Int, Unit> = lambda_61

    internal fun getLambda_62(): Function2<Composer, Int, Unit> = lambda_62

    internal fun getLambda_63(): Function2<Composer, Int, Unit> = lambda_63

    internal fun getLambda_64(): Function2<Composer, Int, Unit> = lambda_64

    internal fun getLambda_65(): Function2<Composer, Int, Unit> = lambda_65

    internal fun getLambda_66(): Function2<Composer, Int, Unit> = lambda_66

    internal fun getLambda_67(): Function2<Composer, Int, Unit> = lambda_67

    internal fun getLambda_68(): Function2<Composer, Int, Unit> = lambda_68

    internal fun getLambda_69(): Function2<Composer, Int, Unit> = lambda_69

    internal fun getLambda_70(): Function2<Composer, Int, Unit> = lambda_70

    /**
     * This getter returns the lone LazyItemScope entry among the later fields. Its return type
     * differs from the RowScope and plain getters on either side of it.
     */
    internal fun getLambda_71(): Function3<LazyItemScope, Composer, Int, Unit> = lambda_71

    internal fun getLambda_72(): Function3<RowScope, Composer, Int, Unit> = lambda_72

    internal fun getLambda_73(): Function2<Composer, Int, Unit> = lambda_73

    internal fun getLambda_74(): Function3<RowScope, Composer, Int, Unit> = lambda_74

    internal fun getLambda_75(): Function2<Composer, Int, Unit> = lambda_75

    internal fun getLambda_76(): Function3<RowScope, Composer, Int, Unit> = lambda_76

    internal fun getLambda_77(): Function3<RowScope, Composer, Int, Unit> = lambda_77

    internal fun getLambda_78(): Function2<Composer, Int, Unit> = lambda_78

    internal fun getLambda_79(): Function2<Composer, Int, Unit> = lambda_79

    internal fun getLambda_80(): Function2<Composer, Int, Unit> = lambda_80

    internal fun getLambda_81(): Function2<Composer, Int, Unit> = lambda_81

    internal fun getLambda_82(): Function3<RowScope, Composer, Int, Unit> = lambda_82

    internal fun getLambda_83(): Function2<Composer, Int, Unit> = lambda_83

    internal fun getLambda_84(): Function3<RowScope, Composer, Int, Unit> = lambda_84

    internal fun getLambda_85(): Function3<RowScope, Composer, Int, Unit> = lambda_85

    internal fun getLambda_86(): Function2<Composer, Int, Unit> = lambda_86

    internal fun getLambda_87(): Function3<RowScope, Composer, Int, Unit> = lambda_87

    internal fun getLambda_88(): Function2<Composer, Int, Unit> = lambda_88

    internal fun getLambda_89(): Function3<RowScope, Composer, Int, Unit> = lambda_89

    internal fun getLambda_90(): Function3<RowScope, Composer, Int, Unit> = lambda_90

    internal fun getLambda_91(): Function3<RowScope, Composer, Int, Unit> = lambda_91

    internal fun getLambda_92(): Function3<RowScope, Composer, Int, Unit> = lambda_92

    internal fun getLambda_93(): Function3<RowScope, Composer, Int, Unit> = lambda_93

    internal fun getLambda_94(): Function2<Composer, Int, Unit> = lambda_94

    internal fun getLambda_95(): Function2<Composer, Int, Unit> = lambda_95

    internal fun getLambda_96(): Function3<RowScope, Composer, Int, Unit> = lambda_96

    internal fun getLambda_97(): Function3<RowScope, Composer, Int, Unit> = lambda_97

    internal fun getLambda_98(): Function2<Composer, Int, Unit> = lambda_98

    internal fun getLambda_99(): Function2<Composer, Int, Unit> = lambda_99

    /**
     * This getter returns lambda_100, which wraps ComposableSingletonsChatTabKt3. Following the
     * getter number back to its field, and then reading that field's initializer, is the only
     * reliable way to find the underlying block.
     */
    internal fun getLambda_100(): Function3<RowScope, Composer, Int, Unit> = lambda_100

    internal fun getLambda_101(): Function2<Composer, Int, Unit> = lambda_101

    internal fun getLambda_102(): Function3<RowScope, Composer, Int, Unit> = lambda_102

    internal fun getLambda_103(): Function3<RowScope, Composer, Int, Unit> = lambda_103

    internal fun getLambda_104(): Function3<RowScope, Composer, Int, Unit> = lambda_104

    internal fun getLambda_105(): Function3<RowScope, Composer, Int, Unit> = lambda_105

    internal fun getLambda_106(): Function3<RowScope, Composer, Int, Unit> = lambda_106

    internal fun getLambda_107(): Function3<RowScope, Composer, Int, Unit> = lambda_107

    internal fun getLambda_108(): Function3<RowScope, Composer, Int, Unit> = lambda_108

    internal fun getLambda_109(): Function3<RowScope, Composer, Int, Unit> = lambda_109

    internal fun getLambda_110(): Function3<RowScope, Composer, Int, Unit> = lambda_110

    internal fun getLambda_111(): Function2<Composer, Int, Unit> = lambda_111

    internal fun getLambda_112(): Function3<RowScope, Composer, Int, Unit> = lambda_112

    internal fun getLambda_113(): Function2<Composer, Int, Unit> = lambda_113

    internal fun getLambda_114(): Function3<RowScope, Composer, Int, Unit> = lambda_114

    internal fun getLambda_115(): Function3<RowScope, Composer, Int, Unit> = lambda_115

    internal fun getLambda_116(): Function3<RowScope, Composer, Int, Unit> = lambda_116

    internal fun getLambda_117(): Function3<RowScope, Composer, Int, Unit> = lambda_117

    internal fun getLambda_118(): Function2<Composer, Int, Unit> = lambda_118

    internal fun getLambda_119(): Function2<Composer, Int, Unit> = lambda_119

    internal fun getLambda_120(): Function3<RowScope, Composer, Int, Unit> = lambda_120

    internal fun getLambda_121(): Function3<RowScope, Composer, Int, Unit> = lambda_121

    internal fun getLambda_122(): Function3<RowScope, Composer, Int, Unit> = lambda_122

    /**
     * Getters from lambda_120 to lambda_133 all return the RowScope shape, matching their fields.
     */
    internal fun getLambda_123(): Function3<RowScope, Composer, Int, Unit> = lambda_123

    internal fun getLambda_124(): Function3<RowScope, Composer, Int, Unit> = lambda_124

    internal fun getLambda_125(): Function3<RowScope, Composer, Int, Unit> = lambda_125

    internal fun getLambda_126(): Function3<RowScope, Composer, Int, Unit> = lambda_126

    internal fun getLambda_127(): Function3<RowScope, Composer, Int, Unit> = lambda_127

    internal fun getLambda_128(): Function3<RowScope, Composer, Int, Unit> = lambda_128

    internal fun getLambda_129(): Function3<RowScope, Composer, Int, Unit> = lambda_129

    internal fun getLambda_130(): Function3<RowScope, Composer, Int, Unit> = lambda_130

    internal fun getLambda_131(): Function3<RowScope, Composer, Int, Unit> = lambda_131

    internal fun getLambda_132(): Function3<RowScope, Composer, Int, Unit> = lambda_132

    internal fun getLambda_133(): Function3<RowScope, Composer, Int, Unit> = lambda_133

    internal fun getLambda_134(): Function2<Composer, Int, Unit> = lambda_134

    internal fun getLambda_135(): Function2<Composer, Int, Unit> = lambda_135

    /**
     * This is the last accessor. It returns lambda_136 unchanged, in the same plain Function2
     * shape that the field declares.
     */
    internal fun getLambda_136(): Function2<Composer, Int, Unit> = lambda_136
}
