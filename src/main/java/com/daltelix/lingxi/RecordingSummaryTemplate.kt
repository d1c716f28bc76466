/*
 * Defines the fixed set of recording summary templates, each with a stable id for storage, a
 * user-facing label and description, and a longer guidance text. Templates are stored and looked
 * up by id rather than by ordinal, so reordering or adding entries does not change what a saved id
 * resolves to.
 */
package com.daltelix.lingxi

/**
 * guidance is internal, so it is readable only inside this module, unlike the public id, label and
 * description.
 */
enum class RecordingSummaryTemplate(
    val id: String,
    val label: String,
    val description: String,
    internal val guidance: String
) {
    GENERAL(
        "general",
        "通用整理",
        "按主题梳理内容、观点和细节，适合混合内容或不确定类型的录音。",
        "按实际主题组织，提炼各主题的主要内容、观点、论据、案例和有价值的细节；多个独立话题分开呈现。"
    ),
    MEETING(
        "meeting",
        "会议纪要",
        "梳理议题、讨论与决策，只记录原文明确提出的任务。",
        "按议题整理讨论、不同意见及明确决策。只有原文明确提出任务时才列行动项，负责人和截止时间仅在原文明确给出时记录；只有影响决策且原文明确留待核实时才列待确认事项。没有依据的栏目直接省略，不写无、未提及或自行分配任务。"
    ),
    INTERVIEW(
        "interview",
        "访谈对话",
        "保留问答脉络、人物经历、不同观点及关键例子。",
        "按访谈话题或问答脉络整理问题、回答、人物经历、观点、理由及案例；区分提问者与回答者，无法区分则按主题表达。保留观点归属，个人经验不得改写为普遍事实。"
    ),
    HIRING(
        "hiring",
        "面试官总结",
        "从面试官视角整理候选人的经历、能力证据与回答表现。",
        "以面试官视角，按实际面试内容整理候选人自述背景、项目经历、个人职责、能力证据、关键问题与回答，以及与原文明示的岗位要求的匹配情况。区分候选人自述、面试官判断和可观察表现；结论必须有回答或经历依据。可在相应能力主题中指出原文实际暴露的信息缺口，不生成跟进任务清单；缺少岗位信息时不猜职位，不编造评分、录用决定、性格判断或未说出的经历，多名候选人仅在原文可区分时分开记录。"
    ),
    COURSE(
        "course",
        "听课学习",
        "以听众视角整理知识点、讲解逻辑、案例与现场问答。",
        "以听众视角按课程逻辑整理知识点、解释、案例、原文涉及的操作步骤、易错点及现场问答；只总结内容，原文中的练习仅作为课程内容记录，不转成用户任务。"
    ),
    SPEECH(
        "speech",
        "演讲分享",
        "整理主旨、论述结构、故事案例与分享者的观点。",
        "保留演讲主旨、论述脉络、关键观点、支撑理由、故事和案例；清楚归属分享者的主张与建议，避免改写成对用户的指令。"
    ),
    BUSINESS_DINNER(
        "business_dinner",
        "商务聚餐",
        "按实际话题整理关系背景、对方关切、合作意向与明确表态。",
        "按实际谈话内容灵活组织，区分有价值的关系背景、业务信息、对方关切、合作意向、分歧和明确表态；无关闲聊可以压缩。只有录音有依据时才保留相应主题，未谈合作也可仅按交流内容整理。明确区分客套、设想、意向和已作出的承诺，不把礼貌表达当成交或合作决策，不猜人物身份与关系，不自行设计商务策略。"
    ),
    OBSERVATION(
        "observation",
        "探访观察",
        "按地点或过程整理见闻、现场信息与个人感受。",
        "依原文的地点、行程或观察主题整理所见所闻、现场信息与个人感受；区分观察、转述和评价。无法辨认的地名保留原文或局部标注，不猜地名、来源或行程。"
    );

    companion object {
        /**
         * Searches the entries in declaration order for a matching id. A null, unknown or retired
         * id falls back to GENERAL: fromId("meeting") gives MEETING, while fromId(null) gives
         * GENERAL. If two ids were equal, the first declared entry would win.
         */
        fun fromId(id: String?): RecordingSummaryTemplate =
            entries.firstOrNull { it.id == id } ?: GENERAL
    }
}
