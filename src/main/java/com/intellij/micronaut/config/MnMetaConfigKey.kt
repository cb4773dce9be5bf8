/*
 * Describes one configuration key read from Micronaut metadata, holding a smart pointer to its
 * declaring PSI element together with its name, description, default value and declared type. The
 * init block settles the final access type: a MAP key whose declared type's first type argument is
 * an enum class becomes ENUM_MAP, and only MAP keys get a mapKeyType. The presentation object
 * reads that access type and the resolve result to choose the completion icon and priority, while
 * deprecation and item hints are fixed constants. Every key reports MnMetaConfigKeyManager as its
 * manager.
 */
package com.intellij.micronaut.config

import com.intellij.codeInsight.completion.PrioritizedLookupElement
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.icons.AllIcons
import com.intellij.microservices.jvm.config.MetaConfigKey
import com.intellij.microservices.jvm.config.MetaConfigKey.AccessType
import com.intellij.microservices.jvm.config.MetaConfigKey.DeclarationResolveResult
import com.intellij.microservices.jvm.config.MetaConfigKey.DescriptionText
import com.intellij.microservices.jvm.config.MetaConfigKey.Deprecation
import com.intellij.microservices.jvm.config.MetaConfigKey.ItemHint
import com.intellij.microservices.jvm.config.MetaConfigKey.MetaConfigKeyPresentation
import com.intellij.microservices.jvm.config.MetaConfigKeyLookupElementBuilder
import com.intellij.microservices.jvm.config.MetaConfigKeyManager
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiType
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.util.PsiTypesUtil
import com.intellij.ui.IconManager
import com.intellij.ui.PlatformIcons
import javax.swing.Icon

class MnMetaConfigKey(
    declaration: PsiElement,
    override val declarationResolveResult: DeclarationResolveResult,
    override val name: String,
    override val descriptionText: DescriptionText,
    val defaultValue: String?,
    val type: PsiType?,
    accessType: AccessType
) : MetaConfigKey {
    /**
     * Held as a smart pointer so the key keeps finding its element across PSI changes;
     * getDeclaration turns it back into a PsiElement on demand.
     */
    private val declaration = SmartPointerManager.getInstance(declaration.project)
        .createSmartPsiElementPointer(declaration)
    /**
     * Computed once on first use and null when no type was given; the lambda sees the constructor
     * parameter accessType, so a MAP key later promoted to ENUM_MAP still gets its effective type
     * as a MAP.
     */
    private val keyEffectiveValueType: PsiType? by lazy {
        if (type != null) accessType.getEffectiveValueType(type) else null
    }

    override fun getEffectiveValueType(): PsiType? = keyEffectiveValueType

    /**
     * Assigned only in init, after the MAP-to-ENUM_MAP decision, so it can differ from the
     * constructor argument.
     */
    override val accessType: AccessType
    /**
     * Resolved class of the first type argument for keys passed in as MAP, and null for every
     * other access type or when it cannot be resolved.
     */
    val mapKeyType: PsiClass?

    override fun isAccessType(vararg types: AccessType): Boolean = types.any { it == accessType }

    override val presentation: MetaConfigKeyPresentation = object : MetaConfigKeyPresentation {
        override val icon: Icon
            get() = when (this@MnMetaConfigKey.accessType) {
                AccessType.INDEXED -> AllIcons.Nodes.PropertyRead
                AccessType.MAP -> AllIcons.Nodes.PropertyWrite
                AccessType.ENUM_MAP -> AllIcons.Nodes.PropertyWriteStatic
                else -> IconManager.getInstance().getPlatformIcon(PlatformIcons.Property)
            }

        // The first matching branch wins: -100 for deprecated keys, -50 when the source type named
        // in the JSON did not resolve, and +50 for keys from additional JSON metadata; all other
        // keys keep their default ordering.
        override fun tuneLookupElement(lookupElement: LookupElement): LookupElement {
            return when {
                deprecation != Deprecation.NOT_DEPRECATED -> PrioritizedLookupElement.withPriority(lookupElement, -100.0)
                declarationResolveResult == DeclarationResolveResult.JSON_UNRESOLVED_SOURCE_TYPE ->
                    PrioritizedLookupElement.withPriority(lookupElement, -50.0)
                declarationResolveResult == DeclarationResolveResult.ADDITIONAL_JSON ->
                    PrioritizedLookupElement.withPriority(lookupElement, 50.0)
                else -> lookupElement
            }
        }

        fun getLookupElement(lookupString: String): LookupElementBuilder {
            return MetaConfigKeyLookupElementBuilder.create(this@MnMetaConfigKey, lookupString)
        }

        override fun getLookupElement(): LookupElementBuilder {
            return getLookupElement(name)
        }
    }

    override val deprecation: Deprecation
        get() = Deprecation.NOT_DEPRECATED

    override val itemHint: ItemHint
        get() = ItemHint.NONE

    override val keyItemHint: ItemHint
        get() = ItemHint.NONE

    override val manager: MetaConfigKeyManager
        get() = MnMetaConfigKeyManager.getInstance()

    fun getDeclaration(): PsiElement {
        // Throws IllegalStateException carrying the key name once the smart pointer can no longer
        // restore the element.
        return declaration.element ?: throw IllegalStateException(name)
    }

    override fun toString(): String {
        return "MnMetaConfigKey{" +
                "name='" + name + '\'' +
                ", descriptionText='" + descriptionText + '\'' +
                ", defaultValue='" + defaultValue + '\'' +
                ", type=" + type +
                ", accessType=" + accessType +
                ", mapKeyType=" + mapKeyType +
                '}'
    }

    /**
     * Takes the first type argument of the declared type and resolves it to a class, for example
     * String for Map<String, Integer>; it is null for a missing type, a type with no type
     * arguments or an argument that does not resolve.
     */
    private val mapKeyClass: PsiClass?
        get() {
            if (type == null) return null
            val typeArguments = (type as PsiClassType).parameters
            if (typeArguments.isEmpty()) return null
            return PsiTypesUtil.getPsiClass(typeArguments[0])
        }

    init {
        // Empty names are rejected only when JVM assertions are enabled.
        assert(name.isNotEmpty())
        // Example: a Map<TimeUnit, Long> type passed as MAP gives mapKeyType TimeUnit, which is an
        // enum, so the stored access type becomes ENUM_MAP and the icon becomes
        // PropertyWriteStatic.
        if (accessType === AccessType.MAP) {
            mapKeyType = mapKeyClass
            val isEnumMapKeyType = mapKeyType != null && mapKeyType!!.isEnum
            this.accessType = if (isEnumMapKeyType) AccessType.ENUM_MAP else accessType
        } else {
            mapKeyType = null
            this.accessType = accessType
        }
    }
}
