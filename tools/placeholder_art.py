#!/usr/bin/env python3
# Draws the placeholder art of the app's icon-only controls: one solid shape per file holding the
# control's word (its contentDescription, else what its id names), at 2x into res/drawable-xhdpi.
# Needs Debian's python3-pil and fonts-nanum. Run from the project root: python3 tools/placeholder_art.py
from PIL import Image, ImageDraw, ImageFont

FONT = '/usr/share/fonts/truetype/nanum/NanumGothicBold.ttf'
OUT = 'src/main/res/drawable-xhdpi/'
OFF = '#E0E0E0'  # the inactive state: light grey, dark word

# name: (word, \n between its lines; width dp, height dp, fill);
# a square with a short word is a circle, anything else a rounded shape
ART = {
    'main_icon_menu': ('메뉴', 40, 40, '#37474F'), 'main_logo': ('Fenralix', 96, 28, '#C62828'),
    'main_icon_search': ('검색', 40, 40, '#1565C0'), 'main_icon_cart': ('장바\n구니', 44, 44, '#BF360C'),
    'main_icon_home': ('홈', 60, 44, '#2E7D32'), 'main_icon_message': ('알림\n메시지', 60, 44, '#6A1B9A'),
    'main_icon_event': ('이벤트', 60, 44, '#AD1457'), 'main_icon_question': ('1:1\n문의', 60, 44, '#00695C'),
    'main_icon': ('닫기', 40, 40, '#5A5A5A'), 'icon_delete': ('삭제', 28, 28, '#C62828'),
    'icon_back': ('뒤로', 56, 32, '#455A64'), 'icon_page_prev': ('◀ 이전', 64, 32, '#1565C0'),
    'icon_page_next': ('다음 ▶', 64, 32, '#1565C0'), 'icon_paper_setting': ('인화 옵션', 80, 32, '#6A1B9A'),
    'icon_help': ('안내', 24, 24, '#00695C'),
    'circle_check_on_new_1': ('선택', 24, 24, '#2F6FDE'), 'circle_check_off_new_1': ('선택', 24, 24, OFF),
    'icon_blue_drop_down': ('열기', 24, 24, '#1976D2'), 'icon_blue_drop_up': ('접기', 24, 24, '#0D47A1'),
    'yello_triangle_down': ('열기', 24, 24, '#F9A825'), 'yello_triangle_up': ('접기', 24, 24, '#F57F17'),
    'black_down_arrow': ('열기', 24, 24, '#424242'), 'black_up_arrow': ('접기', 24, 24, '#212121'),
    'ic_expand': ('펼침', 24, 24, '#263238'), 'ic_collapse': ('접힘', 24, 24, '#546E7A'),
    'btn_down_word': ('미리보기 열기', 104, 24, '#1976D2'), 'btn_up_word': ('미리보기 접기', 104, 24, '#0D47A1'),
    'sns_phone': ('폰', 72, 40, '#37474F'), 'sns_phone_h': ('폰', 72, 40, OFF),
    'sns_kakao': ('카카오', 72, 40, '#FEE500'), 'sns_kakao_h': ('카카오', 72, 40, OFF),
    'sns_google': ('구글', 72, 40, '#1A73E8'), 'sns_google_h': ('구글', 72, 40, OFF),
    'sns_facebook': ('페이스북', 72, 40, '#1877F2'), 'sns_facebook_h': ('페이스북', 72, 40, OFF),
    'sns_instagram': ('인스타그램', 72, 40, '#C13584'), 'sns_instagram_h': ('인스타그램', 72, 40, OFF),
}

def light(hex_colour):
    r, g, b = (int(hex_colour[i:i + 2], 16) for i in (1, 3, 5))
    return 0.299 * r + 0.587 * g + 0.114 * b > 150

for name, (word, w, h, fill) in ART.items():
    w, h = w * 2, h * 2
    img = Image.new('RGBA', (w, h), (0, 0, 0, 0))
    draw = ImageDraw.Draw(img)
    if w == h and w > 56 and len(word) <= 2:
        draw.ellipse((0, 0, w - 1, h - 1), fill=fill)
        room = w * 0.76
    else:
        draw.rounded_rectangle((0, 0, w - 1, h - 1), radius=w // 5 if w == h else h // 2, fill=fill)
        room = w - (6 if w == h else h * 0.4)
    lines = word.split('\n')
    size = int(h * 0.5)
    while size > 8 and (max(ImageFont.truetype(FONT, size).getlength(x) for x in lines) > room
                        or len(lines) * size * 1.15 > h * 0.85):
        size -= 1
    draw.multiline_text((w / 2, h / 2), word, font=ImageFont.truetype(FONT, size), anchor='mm',
                        align='center', spacing=size // 8, fill='#222222' if light(fill) else '#FFFFFF')
    img.quantize(16, method=Image.Quantize.FASTOCTREE).save(OUT + name + '.png', optimize=True)
