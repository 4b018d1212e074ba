package app.render;

import util.StringUtils;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.bible.Audio;
import app.bible.AudioTrack;
import app.bible.BibleReader;
import app.bible.Bible;
import bible.Book;
import bible.Footnote;
import app.bible.LinkIndex;
import app.bible.LinkTarget;
import bible.Note;
import app.bible.Term;
import app.bible.Verse;

import app.caption.BookOptions;
import app.caption.Device;
import app.caption.TextDirection2;

import app.settings.AppSettings;
import app.settings.PropertyBag;

import css.ElementRegistry;
import css.OutputMode;
import css.Rule;
import css.StyleProperties;
import index.IndexTerm;
import output.Html;
import output.OutputFormat;
import patterns.PatternCache;
import annotation.AnnotationList;
import lookup.Index;
import fonts.Font;

public class HtmlRenderer extends BaseExporter {
   private int blockIndex;
   private boolean showWordJumps;
   private boolean lemmaLookupEnabled;
   private BibleReader book;
   private boolean wordFlag;
   private AppSettings contentProvider;
   private Book currentChapter = null;
   private Bible currentBook = null;
   private Pattern footnotePattern2 = null;
   private Pattern validPattern = null;
   private String headerText = null;
   private boolean chapterNumbersOn = true;
   private boolean linkEnabled = true;
   private boolean allowWordBreaks = false;
   private int headingLevel = 0;
   private boolean footnotesCollected = false;
   private AnnotationList cssCache = null;
   private boolean autoBreak = true;
   private String backgroundColor = null;
   private final DecimalFormat numberFormat;

   /**
    * Returns true when the term's link entry points at this book, chapter and verse. A missing
    * book name matches any book. A term without an entry never matches.
    */
   private boolean isCachedMatch(Bible targetBook, Book targetChapter, Term sourceVerse, IndexTerm indexTerm) {
      if (!indexTerm.hasEntry()) {
         return false;
      } else {
         LinkTarget entry;
         if (indexTerm.isInitialized()) {
            entry = (LinkTarget)indexTerm.getEntry();
         } else {
            // The raw entry is parsed once and stored on the term, so later calls reuse the parsed
            // LinkTarget.
            entry = new LinkTarget(indexTerm.getRaw());
            indexTerm.store(entry);
         }

         if ((!entry.hasBookName() || entry.getBookName().equals(targetBook.getName())) && entry.getTargetId().equals(targetChapter.getBookId()) && entry.getVerseNumber() == sourceVerse.getNumber()) {
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Writes an HTML5 audio element. For webm and 3gp, the same base path is offered with caf and
    * mp3 sources after the original. Any other extension gets one source with no type.
    */
   private void appendAudioPlayer(StringBuilder audioOut, String audioUrl) {
      audioOut.append("<div class=\"audio-player\">");
      audioOut.append(Html.NEWLINE);
      audioOut.append("  <audio id=\"audio\" controls>");
      audioOut.append(Html.NEWLINE);
      String ext = StringUtils.getExtension(audioUrl);
      // webm and 3gp sources get caf and mp3 fallbacks
      if (ext.equalsIgnoreCase("webm") || ext.equalsIgnoreCase("3gp")) {
         String basePath = StringUtils.removeExtension(audioUrl);
         audioOut.append("    <source id=\"audio1\" src=\"");
         audioOut.append(basePath);
         audioOut.append(".");
         audioOut.append(ext);
         audioOut.append("\" type=\"audio/");
         audioOut.append(ext);
         audioOut.append("\" />");
         audioOut.append(Html.NEWLINE);
         audioOut.append("    <source id=\"audio2\" src=\"");
         audioOut.append(basePath);
         audioOut.append(".caf");
         audioOut.append("\" type=\"audio/x-caf\" />");
         audioOut.append(Html.NEWLINE);
         audioOut.append("    <source id=\"audio3\" src=\"");
         audioOut.append(basePath);
         audioOut.append(".mp3");
         audioOut.append("\" type=\"audio/mp3\" />");
      } else {
         audioOut.append("    <source id=\"audio1\" src=\"");
         audioOut.append(audioUrl);
         audioOut.append("\" />");
      }

      audioOut.append(Html.NEWLINE);
      audioOut.append("  </audio>");
      audioOut.append(Html.NEWLINE);
      audioOut.append("</div>");
      audioOut.append(Html.NEWLINE);
   }

   private String formatFootnote(Footnote note, LinkIndex linkContext, Bible currentBook) {
      return this.expandFootnotes(note, linkContext, currentBook, this.footnotePattern(), "ft");
   }

   private int getLevelCount() {
      return 3;
   }

   private void appendNoteLinks(Bible targetBook, Book targetChapter, StringBuilder output, LinkIndex linkContext) {
      for (Verse topicBlock : targetChapter.getMajorTitleBlocks()) {
         String styleName = this.normalizeStyleName(topicBlock.getStyle());
         String innerHtml = this.styledSpan(styleName, this.expandMacros(targetBook, targetChapter, topicBlock.getText(), linkContext));
         output.append(this.element(styleName, innerHtml));
      }

      output.append(this.element("b", ""));
      output.append(this.element("b", ""));
   }

   /**
    * Expands the tag markup of one note into HTML inside a "footnote-p" paragraph. Group 1 of
    * tagPattern is the tag name and group 2 its content. Text outside the matches is kept as is by
    * appendTail. wordFlag is reset here and set only when an "xt" tag is rendered.
    */
   private String expandFootnotes(Note note, LinkIndex linkContext, Bible currentBook, Pattern tagPattern, String defaultTag) {
      String content = note.getText();
      Matcher matcher = tagPattern.matcher(content);
      StringBuffer expandedText = new StringBuffer(content.length());
      this.wordFlag = false;
      this.loadReferenceSettings(currentBook);
      expandedText.append(this.paragraphOpen("footnote-p"));
      String lastTag = "";

      while (matcher.find()) {
         String tagName = matcher.group(1);
         String elementContent = matcher.group(2);
         // A tag name ending in "*" is rendered with defaultTag, and its content is neither
         // trimmed nor expanded.
         if (tagName.endsWith("*")) {
            tagName = defaultTag;
         } else {
            // Only one leading space or no-break space is dropped, so any further indentation
            // stays.
            if (elementContent.startsWith(" ") || elementContent.startsWith("\u00a0")) {
               elementContent = elementContent.substring(1);
            }

            if (tagName.equals("xt")) {
               elementContent = this.renderText(elementContent, linkContext, currentBook, note.getBook());
               this.wordFlag = true;
            } else {
               elementContent = this.expandMacros(currentBook, this.currentChapter, elementContent, linkContext);
            }
         }

         String replacement;
         // "fp" starts a new paragraph instead of adding a span. Its content takes the style of
         // the last non-"fp" tag, which is the empty string if "fp" comes first.
         if (tagName.equals("fp")) {
            replacement = this.paragraphClose() + this.paragraphOpen("footnote-p") + this.styledSpan(lastTag, elementContent);
         } else {
            replacement = this.styledSpan(tagName, elementContent);
            lastTag = tagName;
         }

         // quoteReplacement is needed because the generated HTML may contain "$" or "\", which
         // appendReplacement would otherwise read as group references or escapes.
         matcher.appendReplacement(expandedText, Matcher.quoteReplacement(replacement));
      }

      matcher.appendTail(expandedText);
      return expandedText.append(this.paragraphClose()).toString();
   }

   private String spacerHtml() {
      return this.styledSpan("vsp", nbsp);
   }

   private boolean isInChapterList(LinkTarget link) {
      if (this.getChapters() != null) {
         for (Book chapter : this.getChapters()) {
            if (chapter.getBookId().equals(link.getTargetId())) {
               return true;
            }
         }
      }

      return false;
   }

   private void appendBottomToolbar(StringBuilder output, Book currentChapter, Term currentVerse) {
      if (this.isLastLineBreakAllowed()) {
         String audioPath = this.getAudioSource(currentChapter, currentVerse);
         if (StringUtils.hasText(audioPath)) {
            output.append(Html.NEWLINE);
            output.append("<div id=\"toolbar-bottom\">");
            output.append(Html.NEWLINE);
            this.appendAudioPlayer(output, audioPath);
            output.append("</div>");
            output.append(Html.NEWLINE);
            output.append(Html.NEWLINE);
         }
      }
   }

   public static String formatIndexed(Bible targetBook, Book targetChapter, int keyNumber) {
      // Locale.US keeps the key in ASCII digits whatever the default locale is.
      String key = String.format(Locale.US, "%d", keyNumber);
      return targetBook.lookUpIn(targetChapter, key);
   }

   private boolean isSkipped() {
      return this.footnotesCollected;
   }

   private void appendTermContent(Bible targetBook, Book targetChapter, Term sourceVerse, StringBuilder output) {
      this.appendContent(sourceVerse.getBlocks(), targetBook, targetChapter, sourceVerse, output, sourceVerse.getLinkIndex());
   }

   private String formatSeconds(int milliseconds) {
      // Milliseconds become seconds, for example 1500 gives 1.5. The comma is replaced so that
      // locales with a decimal comma still produce a dot.
      double seconds = (double)milliseconds / (double)1000.0F;
      return this.numberFormat.format(seconds).replace(',', '.');
   }

   private boolean showChapterNumbers(Book currentChapter) {
      boolean enabled = this.chapterNumbersOn;
      // When a chapter is given, its "show-chapter-numbers" option overrides chapterNumbersOn,
      // which is used as the fallback.
      return currentChapter != null ? StringUtils.booleanOrDefault(currentChapter.getOptions().getValue("show-chapter-numbers"), enabled) : enabled;
   }

   private void appendChapterNumber(StringBuilder output, Book currentChapter, String rawNumber, String numberType) {
      if (this.showChapterNumbers(currentChapter)) {
         output.append(this.element(numberType, rawNumber));
         output.append(" ");
      }

   }

   public static String tildeToSpace(String text) {
      return text.replace('~', ' ');
   }

   private boolean isOutputEnabled() {
      return this.autoBreak;
   }

   /**
    * Writes the page CSS. The chapter's property bag replaces the Bible scope only when it is
    * non-empty. Bible and chapter rules are merged over the base sheet.
    */
   private void appendStyles(StringBuilder output, Bible bible, Book currentChapter) {
      this.appendFontFaces(this.contentProvider.getFonts(), this.getDefaultFont(), this.contentProvider.getFontOverrides(), output);
      PropertyBag bibleScope = bible != null ? bible.getScope() : null;
      PropertyBag chapterScope = currentChapter != null && !currentChapter.getPropertyBag().isEmpty() ? currentChapter.getPropertyBag() : null;
      PropertyBag targetScope = chapterScope != null ? chapterScope : bibleScope;
      ElementRegistry baseStyles = this.contentProvider.getStyleSheet();
      StyleProperties bodyStyle = baseStyles.getRule("body");
      // A copy is rebuilt only when the body direction differs from the scope. Otherwise
      // baseStyles is the provider's own sheet and the body edits below change it in place. For
      // that reason the background colour is put back at the end.
      if (bodyStyle != null && targetScope != null && TextDirection2.fromCode(bodyStyle.getProperty("direction")) != targetScope.getDirection()) {
         baseStyles = new ElementRegistry(this.contentProvider.getStyleSheet());
         baseStyles.rebuild();
      }

      StyleProperties headings = baseStyles.getRule("body");
      String previousBackgroundColor = null;
      if (headings != null) {
         if (targetScope != null) {
            headings.setProperty("direction", targetScope.getDirection().getCode());
            String fontFamily = targetScope.getFontFamily();
            if (StringUtils.hasText(fontFamily)) {
               headings.setProperty("font-family", fontFamily);
            }
         }

         if (this.backgroundColor != null) {
            previousBackgroundColor = headings.getProperty("background-color");
            headings.setProperty("background-color", this.backgroundColor);
         }

         if (this.isPlainLayout()) {
            headings.removeProperty("font-size");
         } else if (bible != null) {
            headings.setProperty("font-size", this.computeFontSize(bible, currentChapter) + "px");
            int activeLineHeight = this.computeImageWidth(bible, currentChapter);
            // line-height is written, as a percentage, only when it differs from getLayoutWidth
            // for the same Bible and chapter.
            if (activeLineHeight != this.getLayoutWidth(bible, currentChapter)) {
               headings.setProperty("line-height", activeLineHeight + "%");
            }
         }
      }

      Index currentChapterIndex = this.contentProvider.getIndex();
      String languageTag = this.contentProvider.getLanguage();
      // Only plain HTML output gets multi-line CSS. APP and EPUB get single-line rules.
      OutputMode mode = this.outputFormat == OutputFormat.HTML ? OutputMode.MULTI_LINE : OutputMode.SINGLE_LINE;
      ElementRegistry mergedStyles = new ElementRegistry();
      ElementRegistry bibleStyles = bibleScope != null ? bibleScope.getStyles() : null;
      ElementRegistry chapterStyles = chapterScope != null ? chapterScope.getStyles() : null;

      for (Rule currentRule : baseStyles) {
         String selector = currentRule.getSelector();
         // Important rules and rules without a selector are left out of mergedStyles. A rule is
         // merged only when the Bible or the chapter overrides its selector.
         if (!currentRule.isImportant() && StringUtils.hasText(selector)) {
            Rule bibleRule = bibleStyles != null ? bibleStyles.getRule(selector) : null;
            Rule chapterRule = chapterStyles != null ? chapterStyles.getRule(selector) : null;
            if (chapterRule == null && bibleRule == null) {
               mergedStyles.add(currentRule);
            } else {
               mergedStyles.add(ElementRegistry.merge(currentRule, bibleRule, chapterRule));
            }
         }
      }

      if (this.outputFormat != OutputFormat.APP) {
         mergedStyles.remove("div.selected");
      }

      if (!this.showWordJumps) {
         mergedStyles.remove("span.wj");
      }

      if (!this.hasResource("audio-highlight-phrase")) {
         mergedStyles.remove("highlighting");
      }

      if (this.hasResource("video-full-screen-width")) {
         StyleProperties pageRule = mergedStyles.getRule("body." + this.pageType(currentChapter));
         if (pageRule != null) {
            String baseRule = pageRule.getProperty("margin-left");
            String extensionProperty = pageRule.getProperty("margin-right");
            StyleProperties videoRule = mergedStyles.getRule("div.video-block");
            if (videoRule != null) {
               if (StringUtils.hasText(baseRule)) {
                  videoRule.setProperty("margin-left", "-" + baseRule);
               }

               if (StringUtils.hasText(extensionProperty)) {
                  videoRule.setProperty("margin-right", "-" + extensionProperty);
               }
            }
         }
      }

      for (StyleProperties calculatedRule : baseStyles) {
         String styleName = calculatedRule.getProperty("font-family");
         if (StringUtils.hasText(styleName)) {
            Font resolvedFont = this.contentProvider.getFonts().findFont(styleName);
            if (resolvedFont != null) {
               if (resolvedFont.hasLanguageOverride()) {
                  calculatedRule.setProperty("font-language-override", resolvedFont.getLanguageOverride());
               }

               if (resolvedFont.hasFeatureSettings()) {
                  calculatedRule.setProperty("font-feature-settings", resolvedFont.getFeatureSettings());
               }
            }
         }
      }

      for (Rule renderedRule : mergedStyles) {
         String css = renderedRule.toCss(currentChapterIndex, languageTag, mode, this.getCssPrefix());
         if (this.isPlainLayout()) {
            // Plain layout strips every direction declaration, including ones that come from Bible
            // or chapter overrides.
            css = css.replaceAll("direction:\\s*\\w*;", "");
         }

         if (StringUtils.hasText(css)) {
            this.appendRule(output, css);
         }
      }

      this.appendRule(output, "img { max-width: 100%; }");
      this.appendRule(output, ".txs { display: inline; }");
      // There is no default branch, so other formats add nothing here. HTML is the last case and
      // needs no break.
      switch (this.outputFormat) {
         case APP:
            this.appendRule(output, "* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }");
            break;
         case EPUB:
            this.appendRule(output, ".-epub-media-overlay-active { background-color: #FFFF99; }");
            break;
         case HTML:
            this.writeStyles(output, bible);
      }

      this.addStyle(".icon-launch { height: 40px; width: 28px; margin-left: 2px; margin-right: 2px; }");
      this.addStyle(".float-left { float: left; overflow:hidden; }");
      this.addStyle(".float-right { float: right; overflow:hidden; }");
      this.appendRule(output, "");
      this.appendRule(output, ".video-container { position:relative; height:0; overflow:hidden; background-size:contain; background-repeat:no-repeat; background-position:center; }");
      // 56.25% is 9/16. Because padding percentages are taken from the width, this keeps a 16:9
      // box.
      this.appendRule(output, ".video-16-9 { padding-bottom:56.25%; }");
      this.appendRule(output, ".video-youtube { padding-top:0px; }");
      this.appendRule(output, ".video-vimeo { padding-top:0px; }");
      // The extra 16px and the 100% - 16px size leave an 8px border on each side around the 16:9
      // picture.
      this.appendRule(output, ".video-jesus { padding-top:0px; padding-bottom: calc(56.25% + 16px); background-position: 8px 8px; background-size: calc(100% - 16px);}");
      this.appendRule(output, ".video-jesus-no-calc { padding-top:0px; padding-bottom: 59%; background-position: 8px 8px; background-size: 95%;}");
      this.appendRule(output, ".video-container iframe, .video-container object, .video-container embed { position:absolute; top:0; left:0; width:100%; height:100%; }");
      this.appendRule(output, ".video-container video { position:absolute; top:0; left:0; width:100%; height:100%; }");
      this.appendRule(output, ".video-container img { max-height:100%; max-width:100%; width:18%; height:auto; position:absolute; top:0; bottom:0; left:0; right:0; margin:auto; opacity:0.8; }");
      this.appendRule(output, "");
      this.appendRule(output, "@media (min-width: 500px) {");
      this.appendRule(output, "    div.video-block {");
      this.appendRule(output, "        max-width: 480px;");
      this.appendRule(output, "        margin-left: auto;");
      this.appendRule(output, "        margin-right: auto;");
      this.appendRule(output, "    }");
      this.appendRule(output, "}");
      // In verse-by-verse layout, books after the first get their own div.verse-by-verse-N rule.
      // The first book is styled through body. These rules are created on, and stay in, the
      // provider's style sheet. bible must be non-null on this path.
      if (this.contentProvider.getLayoutMode() == LayoutMode.VERSE_BY_VERSE) {
         List<Bible> books = this.book.getSelectedBooks();

         for(int bookIndex = 1; bookIndex < books.size(); ++bookIndex) {
            Bible extraBook = books.get(bookIndex);
            String ruleSelector = "div.verse-by-verse-" + bookIndex;
            Rule blockRule = this.contentProvider.getStyleSheet().getOrCreateRule(ruleSelector);
            String extraFont = extraBook.getScope().getFontFamily();
            if (StringUtils.isBlank(extraFont) && this.contentProvider.isFallbackEnabled()) {
               extraFont = this.contentProvider.getFonts().getDefaults().getFamily();
            }

            if (StringUtils.hasText(extraFont)) {
               blockRule.setProperty("font-family", extraFont);
            }

            int activeSize = bible.getScope().getSize();
            int selectedSize = extraBook.getScope().getSize();
            // Size is relative to the main Bible and truncated to an integer. For example, 15
            // against 20 gives 75%.
            int relativeSize = (int)((double)selectedSize * (double)100.0F / (double)activeSize);
            blockRule.setProperty("font-size", relativeSize + "%");
            blockRule.setProperty("direction", extraBook.getScope().getDirection().getCode());
            String rendered = blockRule.toCss(currentChapterIndex, languageTag, mode, this.getCssPrefix());
            this.appendRule(output, rendered);
         }
      }

      // Restore the body rule's own background colour after writing the overridden one
      if (previousBackgroundColor != null && headings != null) {
         headings.setProperty("background-color", previousBackgroundColor);
      }

   }

   /**
    * The order of steps matters. Bracket macros run first. "\fig" is handled before the general
    * backslash expansion, which would otherwise take its backslash.
    */
   private String cleanText(String rawText, LinkIndex linkContext) {
      String text = rawText;
      if (rawText.contains("[")) {
         text = this.renderWithContext(rawText, "text", linkContext);
      }

      if (text.contains("\\fig")) {
         text = this.replaceBlockMacros(text, linkContext);
      }

      if (text.contains("\\")) {
         text = this.expandMarkup(text);
      }

      if (text.contains("~")) {
         // replaceAll takes a regex. "~" and the no-break space are literal, while "?" below has
         // to be escaped.
         text = text.replaceAll("~", nbsp);
      }

      if (text.contains("\u00a0")) {
         text = text.replaceAll("\u00a0", nbsp);
      }

      if (this.allowWordBreaks && text.contains("\u200b")) {
         text = text.replaceAll("\u200b", "<wbr>");
      }

      // These four steps tie the space inside guillemets, and before "?" and "!", to the mark so a
      // line cannot break there.
      if (text.contains("\u00ab ")) {
         text = text.replaceAll("\u00ab ", "\u00ab" + nbsp);
      }

      if (text.contains(" \u00bb")) {
         text = text.replaceAll(" \u00bb", nbsp + "\u00bb");
      }

      if (text.contains(" ?")) {
         text = text.replaceAll(" \\?", nbsp + "?");
      }

      if (text.contains(" !")) {
         text = text.replaceAll(" !", nbsp + "!");
      }

      if (text.contains("//")) {
         text = this.cleanSlashComments(text);
      }

      if (text.contains("\\zbr")) {
         text = this.replaceLineBreakMacro(text);
      }

      return text;
   }

   /**
    * A named book must exist. When there is a target, the page must exist in the named book, or in
    * currentBook if no name is given. A named book that cannot be found gives false.
    */
   private boolean isRequiredFor(LinkTarget link, Bible context) {
      boolean result = true;
      if (link.hasBookName()) {
         result = this.book.hasBook(link.getBookName());
      }

      if (result && link.hasTarget()) {
         Bible targetBook = null;
         if (link.hasBookName()) {
            targetBook = this.book.findBookByCode(link.getBookName());
         } else {
            targetBook = this.currentBook;
         }

         if (targetBook != null) {
            result = targetBook.hasPage(link.getTargetId());
         } else {
            result = false;
         }
      }

      return result;
   }

   private void appendDropCap(StringBuilder out, Book currentChapter, String drop) {
      if (this.showChapterNumbers(currentChapter)) {
         out.append(this.element("c-drop", drop));
         out.append(" ");
      }

   }

   /**
    * Returns "" when the verse has no audio, and appendBottomToolbar then writes no toolbar. With
    * several sources, only the first is used.
    */
   private String getAudioSource(Book currentBook, Term term) {
      Audio audioTrack = currentBook.resolveSection(term);
      if (audioTrack != null && audioTrack.hasSource()) {
         Device device = audioTrack.isMultiple() ? (Device)audioTrack.getSources().get(0) : audioTrack.getPrimarySource();
         String audioName = device.getDeviceId();
         BookOptions options = this.book.getAppState().getBookOptions();
         // In "path" mode only the file name is URL-encoded and joined to the configured base
         // path.
         if (options.getValue("export-html-audio-path-type").equals("path")) {
            String encodedPath = StringUtils.encodeUrl(audioName);
            return options.getValue("export-html-audio-path") + "/" + encodedPath;
         } else {
            boolean hasPath = audioName.contains("\\") || audioName.contains("/");
            // A bare file name is put under a folder named after the title. Backslashes become
            // forward slashes for the file URL.
            if (!hasPath && StringUtils.hasText(this.getTitle())) {
               audioName = this.getTitle() + "/" + audioName;
            }

            return "file://" + audioName.replace('\\', '/');
         }
      } else {
         return "";
      }
   }

   private String nextUniqueId() {
      // The id is taken before the increment, so the first one comes from level 0.
      String id = AudioTrack.nameFor(this.headingLevel);
      ++this.headingLevel;
      return id;
   }

   private boolean matchesPattern(String text) {
      // The pattern is fetched once and cached. matches() requires the whole text to match, not
      // just a part of it.
      if (this.validPattern == null) {
         this.validPattern = PatternCache.getValidPattern();
      }

      return this.validPattern.matcher(text).matches();
   }

}
